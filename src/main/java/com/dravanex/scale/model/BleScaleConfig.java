/*
 * One mutable int with no range check; it reads 0 until setScaleUnit is called.
 */
package com.dravanex.scale.model;

/**
 * Scale settings applied to every connection: the unit flag from ModeConverter.toFlag.
 */
public class BleScaleConfig {
    private int scaleUnit;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
