/*
 * Holds scan and display settings in mutable fields whose setters check nothing. A new instance
 * has a duration of 0, unit 0 (kilograms), and duplicates, screen-on filtering and the enhanced
 * broadcast all off, with the location check on.
 */
package com.qn.device.out;

/**
 * Settings an app gives the SDK: scan duration in ms (0 scans until stopped), the weight unit
 * (QNUnit), duplicate reports, only lit scales, the enhanced broadcast and the location check.
 */
public class QNConfig {
    private int duration;
    private int unit;
    private boolean allowDuplicates;
    private boolean onlyScreenOn;
    private boolean enhanceBleBroadcast;
    private boolean notCheckGPS;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        // Stored as given: values other than the QNUnit constants 0 to 3 are not rejected.
        this.unit = unit;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        // True skips the location check, so the default of false keeps it.
        this.notCheckGPS = notCheckGPS;
    }
}
