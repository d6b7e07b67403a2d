package com.ixnetro.lot.util;

import android.util.Log;

/** The app's log lines, under the tag "lot". */
public final class LogUtil {

    private static final String TAG = "lot";

    private LogUtil() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void printError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
