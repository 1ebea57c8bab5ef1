package com.qn.device.utils;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Which scan results the SDK reports.
 */
public class ScanFilter {

    public static boolean isSupportedScale(ScanResult scanResult) {
        // TODO issue 3
        return false;
    }

    public static boolean isSupportedDevice(ScanResult scanResult) {
        // TODO issue 3
        return false;
    }

    public static boolean matches(ScanResult scanResult) {
        // TODO issue 3
        return true;
    }

    public static boolean matchesFilter(ScanResult scanResult) {
        return matches(scanResult);
    }
}
