package com.dravanex.scale.utils;

/**
 * The phone's own mac.
 */
public class MacUtils {

    public static String getMacFromHardware() {
        // TODO issue 5
        return "02:00:00:00:00:00";
    }
}
