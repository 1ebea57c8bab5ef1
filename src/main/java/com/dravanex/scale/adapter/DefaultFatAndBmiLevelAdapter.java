/*
 * Maps a measurement's body fat and BMI to levels 1 to 4 through one shared threshold ladder,
 * using no settings or per-user data.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * Levels 1 low, 2 normal, 3 high, 4 very high. BMI by the WHO adult bands (18.5, 25, 30); body fat
 * by sex-neutral bands (10, 25, 32 %), since the measurement carries no sex.
 */
public class DefaultFatAndBmiLevelAdapter implements FatAndBmiLevelAdapter {
    @Override
    public int getBodyfatLevel(BleScaleData data) {
        return level(data.getBodyfat(), 10, 25, 32);
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return level(data.getBmi(), 18.5, 25, 30);
    }

    /**
     * Each threshold belongs to the upper band: BMI 24.9 gives 2, 25 gives 3 and 30 gives 4.
     */
    private static int level(double value, double normal, double high, double veryHigh) {
        if (value < normal) {
            return 1;
        }
        if (value < high) {
            return 2;
        }
        return value < veryHigh ? 3 : 4;
    }
}
