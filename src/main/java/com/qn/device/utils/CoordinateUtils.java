package com.qn.device.utils;

/**
 * Longitude and latitude for a bow scale.
 */
public class CoordinateUtils {

    public static boolean isValid(String coordinate) {
        // TODO issue 6
        return true;
    }

    public static String convert(String coordinate) {
        // TODO issue 6
        return coordinate;
    }
}
