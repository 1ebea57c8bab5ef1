/*
 * Converts a kg weight into the requested display unit and formats it.
 */
package com.qn.device.utils;

import java.util.Locale;

/**
 * A weight in kg shown in the unit of a ModeConverter flag, to one decimal: 1 kg "70.5kg", 2 lb
 * "155.4lb", 4 jin (0.5 kg) "141.0jin", 8 stones and pounds "11st1.4lb" (the pounds are rounded
 * first, so 139.99 lb shows as "10st0.0lb"). Any other flag shows kg.
 */
public class WeightFormatter {
    private static final double LB_PER_KG = 2.20462262;

    public static String format(double weight, int unitFlag) {
        switch (unitFlag) {
            case 2:
                return String.format(Locale.US, "%.1flb", weight * LB_PER_KG);
            case 4:
                // A jin is 0.5 kg, so the weight is doubled.
                return String.format(Locale.US, "%.1fjin", weight * 2);
            case 8:
                // Rounding to tenths of a pound first keeps stones and pounds consistent: 70 kg is
                // 1543.2 tenths, rounded to 1543; 1543 / 140 gives 11 st, and 1543 % 140 = 3
                // tenths, so "11st0.3lb".
                long tenthsLb = Math.round(weight * LB_PER_KG * 10);
                return String.format(Locale.US, "%dst%.1flb", tenthsLb / 140, (tenthsLb % 140) / 10.0);
            default:
                return String.format(Locale.US, "%.1fkg", weight);
        }
    }
}
