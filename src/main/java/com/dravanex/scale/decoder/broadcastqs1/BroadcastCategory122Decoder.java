/*
 * Hands each advertisement unchanged to BaseDecoder.reportBroadcast, which parses it for mScale's
 * category and reports through MeasureCallback. characterId and the Context are not used; the only
 * state is the inherited lastMeasureCode.
 */
package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;

import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * Broadcast scales of category 122 (0.01 kg), which pair with no phone; the layout is
 * BaseBroadcastData's.
 */
public class BroadcastCategory122Decoder extends BaseDecoder {

    public BroadcastCategory122Decoder(Context context, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    @Override
    public void decodeData(UUID characterId, byte[] data) {
        // Packets that fail to parse, and repeated steady measure codes, are dropped inside
        // reportBroadcast.
        reportBroadcast(data);
    }
}
