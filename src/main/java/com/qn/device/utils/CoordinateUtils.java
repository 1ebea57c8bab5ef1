/*
 * Checks and reformats coordinate text for a bow scale.
 */
package com.qn.device.utils;

import java.util.Locale;

/**
 * Longitude and latitude for a bow scale, in decimal degrees.
 */
public class CoordinateUtils {

    /**
     * A decimal number of degrees from -180 to 180.
     */
    public static boolean isValid(String coordinate) {
        try {
            // Surrounding spaces are trimmed before parsing; "NaN" parses but fails the
            // comparison. Both latitude and longitude are held only to ±180, and null throws
            // rather than returning false.
            return Math.abs(Double.parseDouble(coordinate.trim())) <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The scale takes degrees with six decimals (about 0.1 m), for example "-73.985700".
     */
    public static String convert(String coordinate) {
        // For example "-73.9857" becomes "-73.985700". Locale.US keeps a dot as the decimal
        // separator. Unparsable text throws NumberFormatException, so isValid should pass first.
        return String.format(Locale.US, "%.6f", Double.parseDouble(coordinate.trim()));
    }
}
