/*
 * Implemented by KitchenScaleDecoder, which reads everything from the ScanResult and ignores the
 * byte array.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Decodes a food or kitchen scale's advertisement.
 */
public interface FoodScaleDecoder {
    void decodeAdvertiseData(byte[] data, ScanResult scanResult);
}
