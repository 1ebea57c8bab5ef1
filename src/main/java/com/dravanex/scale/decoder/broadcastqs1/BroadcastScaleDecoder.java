package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;

import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

public class BroadcastScaleDecoder extends BaseDecoder {

    public BroadcastScaleDecoder(Context context, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    @Override
    public void decodeData(UUID characterId, byte[] data) {
        // TODO issue 5
    }
}
