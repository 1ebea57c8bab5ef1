/*
 * Behaves exactly as QNDecoderImpl, with the same constructor arguments and no overrides.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Category 1 scales speak QNDecoderImpl's frames unchanged.
 */
public class YolandaDecoderImpl extends QNDecoderImpl {

    public YolandaDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
    }
}
