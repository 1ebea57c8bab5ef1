package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * The dual-mode (WiFi) scale's decoder.
 */
public class DoubleDecoderImpl implements QNDecoder, DoubleDecoderAdapter {

    public DoubleDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        // TODO issue 4
    }

    @Override
    public void decode(UUID characteristicUUID, byte[] data) {
        // TODO issue 4
    }

    @Override
    public void sendFatAndBmiLevel(UUID serviceUUID, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        // TODO issue 4
    }

    @Override
    public void sendWIFIInfo(String ssid, String pwd, int securityType, int retry) {
        // TODO issue 4
    }
}
