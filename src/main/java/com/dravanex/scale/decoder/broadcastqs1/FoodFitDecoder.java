/*
 * Passes its context, scale, user and callback to KitchenScaleDecoder and adds no decoding of its
 * own; autoCalc and pairingListener are accepted and not kept.
 */
package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;

import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * The food scale (category 125): the kitchen scale layout of KitchenScaleDecoder. Its measurer
 * builds a new decoder for every advertisement, so autoCalc and pairing carry nothing here.
 */
public class FoodFitDecoder extends KitchenScaleDecoder {

    public FoodFitDecoder(Context context, BleScale scale, BleUser user, boolean autoCalc, FoodMeasureCallback callback, PairingListener pairingListener) {
        super(context, scale, user, callback);
    }
}
