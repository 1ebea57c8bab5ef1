package com.qn.device.utils;

/**
 * A weight in kg shown in the unit of a ModeConverter flag.
 */
public class WeightFormatter {

    public static String format(double weight, int unitFlag) {
        // TODO issue 2
        return String.valueOf(weight);
    }
}
