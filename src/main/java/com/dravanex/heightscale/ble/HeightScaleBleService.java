/*
 * Forwards start and stop for the height scale straight to ScaleBleService with the same context,
 * scale and user, adding no state or checks of its own.
 */
package com.dravanex.heightscale.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * The height scale (type 160) speaks the BLE scale's protocol, so it hands on to ScaleBleService.
 */
public class HeightScaleBleService {

    public static void start(Context context, BleScale scale, BleUser user) {
        ScaleBleService.start(context, scale, user);
    }

    public static void stop(Context context) {
        ScaleBleService.stop(context);
    }
}
