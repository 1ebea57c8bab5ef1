/*
 * Static start and stop that forward to the ScaleBleServiceManager instance for the context. It
 * holds no state of its own, so stop without start still calls release.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Starts and stops the BLE scale connection; a plain class that hands on to
 * ScaleBleServiceManager.
 */
public class ScaleBleService {

    public static void start(Context context, BleScale scale, BleUser user) {
        ScaleBleServiceManager.getInstance(context).connect(context, scale, user);
    }

    public static void stop(Context context) {
        ScaleBleServiceManager.getInstance(context).release();
    }
}
