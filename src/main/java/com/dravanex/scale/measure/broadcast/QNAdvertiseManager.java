package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.decoder.AdvertiseStatusCallback;

/**
 * The phone's LE advertisements to broadcast scales.
 */
public class QNAdvertiseManager {
    private static final QNAdvertiseManager instance = new QNAdvertiseManager();
    private AdvertiseStatusCallback callback;

    private QNAdvertiseManager() {
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        instance.callback = callback;
        return instance;
    }

    public boolean advertise(Context context, String mac, String modelId, int unit) {
        // TODO issue 5
        return false;
    }

    public void advertiseQS1(Context context, String mac, String modelId, int unit, boolean steady, boolean storeData, int storeDataIndex) {
        // TODO issue 5
    }

    public void setResetAdvertise(boolean reset) {
        // TODO issue 5
    }

    public boolean stop(Context context) {
        // TODO issue 5
        return false;
    }
}
