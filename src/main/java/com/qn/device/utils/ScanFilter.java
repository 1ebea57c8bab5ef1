/*
 * Classifies scan results by the category code ScaleBleUtils reads from the advertisement,
 * matching it against two fixed lists, and tests whether a result has both a mac and scale data.
 */
package com.qn.device.utils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Which scan results the SDK reports: scales by the category in their advertisement
 * (ScaleBleUtils), with the advertiser's mac.
 */
public class ScanFilter {
    /**
     * A category found in neither list is reported by neither check.
     */
    private static final int[] BODY_SCALES = {100, 120, 121, 122, 124, 130, 140, 160};
    private static final int[] KITCHEN_SCALES = {123, 125};

    /**
     * A body scale: BLE, broadcast, dual-mode, WSP or height scale.
     */
    public static boolean isSupportedScale(ScanResult scanResult) {
        // The category is looked up again on every call, not cached.
        return contains(BODY_SCALES, ScaleBleUtils.checkScaleType(scanResult));
    }

    /**
     * A kitchen or food scale.
     */
    public static boolean isSupportedDevice(ScanResult scanResult) {
        return contains(KITCHEN_SCALES, ScaleBleUtils.checkScaleType(scanResult));
    }

    /**
     * The result names its device (the scale's mac) and carries scale data.
     */
    public static boolean matches(ScanResult scanResult) {
        // Each condition is checked in order, so a null result or a null mac returns false before
        // getScaleData is reached.
        return scanResult != null && scanResult.getMac() != null && ScaleBleUtils.getScaleData(scanResult) != null;
    }

    private static boolean contains(int[] categories, int category) {
        for (int c : categories) {
            if (c == category) {
                return true;
            }
        }
        return false;
    }
}
