/*
 * Extends MeasureCallback with one call that carries a kitchen scale reading: the status flags,
 * the weight in grams, the hardware version and the ScanResult it came from.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * What a food or kitchen scale decoder reports to its measurer.
 */
public interface FoodMeasureCallback extends MeasureCallback {
    void getFoodScaleData(boolean isPeeled, boolean isNegative, boolean isOverload, double weight, int hardwareVersion, boolean isStablized, ScanResult scanResult);
}
