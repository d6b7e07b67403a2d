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

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext());
    }
}
