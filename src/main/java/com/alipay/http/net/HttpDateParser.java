/*
 * Turns an HTTP date string into epoch milliseconds. parse first searches for an RFC 1123 or RFC
 * 1036 day-month-year-time match and otherwise for an asctime month-day-time-year match. It hands
 * each captured group to the small digit parsers below, clamps years from 2038 on, and lets
 * android.text.format.Time compute the instant in UTC. Text that fits neither pattern, or whose
 * month letters are unknown, raises IllegalArgumentException.
 */
package com.alipay.http.net;

import android.text.format.Time;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses HTTP dates, the format used by cache control, cookies, etc. 解析http 协议中时间
 * Accepts RFC 1123 / RFC 1036 style dates and asctime dates; the result is computed in UTC.
 */
public final class HttpDateParser {
    /**
     * Expects H:MM:SS or HH:MM:SS as captured by the patterns. For "9:05:07" the hour is 9 and i
     * becomes 1, then 2 after the colon, giving minute 05. i then moves to 4 and to 5 past the
     * second colon, giving second 07.
     */
    private static TimeOfDay parseTime(String text) {
        
        int hour = text.charAt(0) - '0';
        int minute;
        int second;
        
        int i;
        if (text.charAt(1) != ':') {
            hour = hour * 10 + (text.charAt(1) - '0');
            i = 2;
        } else {
            i = 1;
        }
        // Skips the colon after the hour.
        i++;
        
        minute = 10 * (text.charAt(i) - '0') + (text.charAt(i + 1) - '0');
        i += 2;
        
        i++;
        
        second = 10 * (text.charAt(i) - '0') + (text.charAt(i + 1) - '0');
        
        return new TimeOfDay(hour, minute, second);
    }
    
    /**
     * Only the first three letters are read, so "November" and "Nov" both work; case is ignored.
     */
    private static int parseMonth(String text) {
        char first = Character.toLowerCase(text.charAt(0));
        char second = Character.toLowerCase(text.charAt(1));
        char third = Character.toLowerCase(text.charAt(2));
        
        // the sum of the first three letters identifies the month
        switch (first + second + third - 3 * 'a') {
            case 'j' + 'a' + 'n' - 3 * 'a':
                return Calendar.JANUARY;
            case 'f' + 'e' + 'b' - 3 * 'a':
                return Calendar.FEBRUARY;
            case 'm' + 'a' + 'r' - 3 * 'a':
                return Calendar.MARCH;
            case 'a' + 'p' + 'r' - 3 * 'a':
                return Calendar.APRIL;
            case 'm' + 'a' + 'y' - 3 * 'a':
                return Calendar.MAY;
            case 'j' + 'u' + 'n' - 3 * 'a':
                return Calendar.JUNE;
            case 'j' + 'u' + 'l' - 3 * 'a':
                return Calendar.JULY;
            case 'a' + 'u' + 'g' - 3 * 'a':
                return Calendar.AUGUST;
            case 's' + 'e' + 'p' - 3 * 'a':
                return Calendar.SEPTEMBER;
            case 'o' + 'c' + 't' - 3 * 'a':
                return Calendar.OCTOBER;
            case 'n' + 'o' + 'v' - 3 * 'a':
                return Calendar.NOVEMBER;
            case 'd' + 'e' + 'c' - 3 * 'a':
                return Calendar.DECEMBER;
        }
        // Reached when the letter sum fits no month.
        throw new IllegalArgumentException();
    }
    
    /**
     * Two-digit years pivot at 70: "95" gives 1995 and "05" gives 2005. Three digits are counted
     * from 1900, so "103" gives 2003. Four digits are taken as written, and any other length falls
     * back to 1970.
     */
    private static int parseYear(String text) {
        if (text.length() == 2) {
            int year = 10 * (text.charAt(0) - '0') + (text.charAt(1) - '0');
            if (year >= 70) {
                return year + 1900;
            } else {
                return year + 2000;
            }
        } else if (text.length() == 3) {
            return 1900 + 100 * (text.charAt(0) - '0') + 10 * (text.charAt(1) - '0') + (text.charAt(2) - '0');
        } else if (text.length() == 4) {
            return 1000 * (text.charAt(0) - '0') + 100 * (text.charAt(1) - '0') + 10 * (text.charAt(2) - '0')
                    + (text.charAt(3) - '0');
        } else {
            return 1970;
        }
    }
    
    /**
     * One or two ASCII digits, as the patterns allow: "6" gives 6 and "06" gives 6.
     */
    private static int parseDay(String text) {
        if (text.length() == 2) {
            return (text.charAt(0) - '0') * 10 + (text.charAt(1) - '0');
        } else {
            return text.charAt(0) - '0';
        }
    }
    
    /**
     * find() may match anywhere in the string, so in "Sun, 06 Nov 1994 08:49:37 GMT" the weekday
     * and zone are skipped. Dashes also admit "06-Nov-94 08:49:37". The zone text is never read;
     * the result is always taken as UTC.
     */
    private static final Pattern rfc1123Pattern = Pattern
            .compile("([0-9]{1,2})[- ]([A-Za-z]{3,9})[- ]([0-9]{2,4})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])");
    
    /**
     * The leading space means a weekday or other text must come first, as in "Sun Nov  6 08:49:37
     * 1994"; the [ ]+ allows the double space before a one-digit day.
     */
    private static final Pattern asctimePattern = Pattern
            .compile("[ ]([A-Za-z]{3,9})[ ]+([0-9]{1,2})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])[ ]([0-9]{2,4})");
    
    /**
     * 将date转换成 time 如果不成功 throw exception
     */
    public static long parse(String dateString) {
        int dayOfMonth;
        int month;
        int year;
        TimeOfDay timeOfDay;
        
        Matcher rfc1123Matcher = rfc1123Pattern.matcher(dateString);
        // RFC form is tried first; asctime is tried only when it finds nothing.
        if (rfc1123Matcher.find()) {
            dayOfMonth = parseDay(rfc1123Matcher.group(1));
            month = parseMonth(rfc1123Matcher.group(2));
            year = parseYear(rfc1123Matcher.group(3));
            timeOfDay = parseTime(rfc1123Matcher.group(4));
        } else {
            Matcher asctimeMatcher = asctimePattern.matcher(dateString);
            if (asctimeMatcher.find()) {
                month = parseMonth(asctimeMatcher.group(1));
                dayOfMonth = parseDay(asctimeMatcher.group(2));
                timeOfDay = parseTime(asctimeMatcher.group(3));
                year = parseYear(asctimeMatcher.group(4));
            } else {
                throw new IllegalArgumentException();
            }
        }
        
        // According to the Y2K2038 bug
        if (year >= 2038) {
            // Any year of 2038 or later becomes 1 January 2038, keeping the parsed time of day.
            dayOfMonth = 1;
            month = Calendar.JANUARY;
            year = 2038;
        }
        Time time = new Time(Time.TIMEZONE_UTC);
        // Calendar month constants are zero-based, matching the month argument of Time.set.
        time.set(timeOfDay.second, timeOfDay.minute, timeOfDay.hour, dayOfMonth, month, year);
        return time.toMillis(false /* use isDst */);
    }
    
    /**
     * Plain holder for the three values parseTime reads, consumed only by parse.
     */
    static private final class TimeOfDay {
        int hour;
        int minute;
        int second;
        
        TimeOfDay(int hour, int minute, int second) {
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }
    }
}
