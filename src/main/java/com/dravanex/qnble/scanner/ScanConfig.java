/*
 * Carries the scan mode handed to the phone's scanner; it is always low latency, and the builder
 * returns an instance with that default.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Settings of an SDK scan: the scan mode BleScanService asks the phone's scanner for.
 */
public class ScanConfig {
    private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

    public static Builder builder() {
        return new Builder();
    }

    public int getScanMode() {
        return scanMode;
    }

    public static class Builder {
        public ScanConfig build() {
            return new ScanConfig();
        }
    }
}
