package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodScaleDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class KitchenScaleDecoder implements FoodScaleDecoder {

    public KitchenScaleDecoder(Context context, BleScale scale, BleUser user, FoodMeasureCallback callback) {
        // TODO issue 5
    }

    @Override
    public void decodeAdvertiseData(byte[] data, ScanResult scanResult) {
        // TODO issue 5
    }
}
