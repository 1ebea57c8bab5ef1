/*
 * Compares dates by calendar day in the default time zone, and formats a timestamp for display.
 */
package com.qn.device.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates compared by calendar day, so any time today counts as today.
 */
public class DateChecker {

    /**
     * Negative when the date's day lies after today, 0 for today, positive before.
     */
    public static int compareWithNow(Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Both days become yyyyMMdd integers. Year, month and day are fixed-width and run from
        // most to least significant, so numeric order matches date order and the time of day is
        // ignored.
        return Integer.compare(Integer.parseInt(day.format(new Date())), Integer.parseInt(day.format(date)));
    }

    public static String format(Date date) {
        // Locale.US fixes ASCII digits; HH gives a 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
