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

    // the room screens' names for the same lines

    public static void d(String msg) {
        log(msg);
    }

    public static void i(String msg) {
        print(msg);
    }

    public static void e(String msg) {
        printError(msg);
    }

    public static void error(String msg) {
        printError(msg);
    }
}
