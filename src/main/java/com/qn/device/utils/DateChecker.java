package com.qn.device.utils;

import java.util.Date;

public class DateChecker {

    /**
     * Negative when the date lies after now.
     */
    public static int compareWithNow(Date date) {
        // TODO issue 2
        return 0;
    }

    public static String format(Date date) {
        // TODO issue 2
        return String.valueOf(date);
    }
}
