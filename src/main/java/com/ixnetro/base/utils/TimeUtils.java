package com.ixnetro.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Times as the chat shows them. */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** ms since 1970 as "yyyy-MM-dd HH:mm". */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
