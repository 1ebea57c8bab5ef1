/*
 * One shared instance holds the scan config; getConfig returns null until setConfig is called, and
 * BleScanService then falls back to a default-built config.
 */
package com.dravanex.qnble.scanner;

/**
 * Holds the scan settings installed by a successful init.
 */
public class ScanConfigManager {
    private static final ScanConfigManager instance = new ScanConfigManager();
    private ScanConfig config;

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return instance;
    }

    public ScanConfig getConfig() {
        return config;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }
}
