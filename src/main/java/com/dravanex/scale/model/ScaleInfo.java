/*
 * Mutable holder of four ints with no checks and no links to other classes. Each reads 0 until its
 * setter runs, so 0 cannot be told apart from unset.
 */
package com.dravanex.scale.model;

/**
 * What a broadcast scale reports about itself: category, versions and current unit.
 */
public class ScaleInfo {
    private int scaleCategory;
    private int bleVersion;
    private int scaleVersion;
    private int scaleUnit;

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
