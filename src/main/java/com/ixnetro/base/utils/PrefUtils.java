/*
 * Each call opens the default preferences through the application context. Writes use apply, so
 * they take effect in memory at once and reach disk later.
 */
package com.ixnetro.base.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnetro.base.BaseApplication;

/**
 * The app's default shared preferences.
 */
public final class PrefUtils {

    private PrefUtils() {
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // the typed value under key (Boolean, String, Integer, Long or Float)

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        // The stored map is read as it is, so the type that was stored, not the caller's, decides
        // the result.
        Object value = prefs().getAll().get(key);
        // A stored value of a different type falls back to the default: a Long 5 read with the
        // Integer default 0 gives 0. With a null default, any stored value is returned, and the
        // caller's cast can fail later.
        return value != null && (defValue == null || defValue.getClass().isInstance(value)) ? (T) value : defValue;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Strings and every other type are stored as text; a null value is stored as the
            // string "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext());
    }
}
