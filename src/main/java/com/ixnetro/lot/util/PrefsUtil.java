package com.ixnetro.lot.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values in the app's default preferences (the store PrefUtils reads too), each kept as its own
 * type: Long, Integer, Float, Boolean or String.
 */
public final class PrefsUtil {

    private PrefsUtil() {
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /** The value stored under key, or defValue when there is none of defValue's type. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defValue) {
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        return value != null && (defValue == null || defValue.getClass().isInstance(value)) ? (T) value : defValue;
    }
}
