/*
 * Static entry points that pass start and stop straight to whatever
 * BroadcastScaleMeasurer.getInstance returns for the given context. No state is kept here, and the
 * scale, user and location flag go on unchanged.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Starts and stops a broadcast scale measurement; a plain class that hands on to
 * BroadcastScaleMeasurer.
 */
public class ScaleBroadcastService {

    public static void start(Context context, BleScale scale, BleUser user, boolean disableLocation) {
        BroadcastScaleMeasurer.getInstance(context).startMeasure(scale, user, disableLocation);
    }

    public static void stop(Context context) {
        BroadcastScaleMeasurer.getInstance(context).stopMeasure();
    }
}
