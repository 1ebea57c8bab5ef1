package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

public class YolandaDecoderImpl implements QNDecoder {

    public YolandaDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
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
}
