/*
 * Hands each advertisement unchanged to BaseDecoder.reportBroadcast, where BaseBroadcastData tells
 * the two formats apart by the scale's category. characterId and the Context are not used.
 */
package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;

import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * Broadcast scales of category 120 (old format, 0.1 kg) and 121 (new format, 0.01 kg), which pair
 * with no phone; the layout is BaseBroadcastData's.
 */
public class BroadcastScaleDecoder extends BaseDecoder {

    public BroadcastScaleDecoder(Context context, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    @Override
    public void decodeData(UUID characterId, byte[] data) {
        // One decoder per scale keeps lastMeasureCode, so each steady result is reported once.
        reportBroadcast(data);
    }
}
