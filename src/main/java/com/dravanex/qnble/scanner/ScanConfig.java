package com.dravanex.qnble.scanner;

/**
 * Settings of an SDK scan.
 */
public class ScanConfig {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public ScanConfig build() {
            return new ScanConfig();
        }
    }
}
