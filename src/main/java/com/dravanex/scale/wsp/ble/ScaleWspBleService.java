/*
 * Static pass-through to the result of WspBleServiceManager.getInstance for the context. It keeps
 * no state, and start passes the context on again to connect along with the scale and user.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Starts and stops the WSP scale connection; a plain class that hands on to
 * WspBleServiceManager.
 */
public class ScaleWspBleService {

    public static void start(Context context, BleScale scale, BleUser user) {
        WspBleServiceManager.getInstance(context).connect(context, scale, user);
    }

    public static void stop(Context context) {
        WspBleServiceManager.getInstance(context).stop();
    }
}
