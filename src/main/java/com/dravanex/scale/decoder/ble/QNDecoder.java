/*
 * decode takes each received characteristic value. sendFatAndBmiLevel writes the answer that
 * follows a result.
 */
package com.dravanex.scale.decoder.ble;

import java.util.UUID;

/**
 * Decodes what a connected BLE scale sends and builds what is written back.
 */
public interface QNDecoder {
    void decode(UUID characteristicUUID, byte[] data);

    void sendFatAndBmiLevel(UUID serviceUUID, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel);
}
