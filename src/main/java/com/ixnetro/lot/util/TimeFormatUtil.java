package com.ixnetro.lot.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The device clock, and times as the screens show them ("yyyy-MM-dd HH:mm:ss", local time). */
public final class TimeFormatUtil {

    private TimeFormatUtil() {
    }

    /** Now, in ms. */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static String getCurrentTime() {
        return formatTime(now());
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
