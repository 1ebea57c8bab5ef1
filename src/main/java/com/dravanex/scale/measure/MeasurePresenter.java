/*
 * Turns a scale's events into local broadcasts through LocalBroadcastManager, so they stay inside
 * the app process. Each public method builds an Intent with its own action and extras and passes
 * it to send, which adds the device address that receivers use to tell scales apart.
 * setDeviceAddress changes the address on later broadcasts only.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one scale's measure states, weights, measurements, stored records and errors as the local
 * broadcasts that DataEventReceiver and BleEventReceiver read.
 */
public class MeasurePresenter {
    private String deviceAddress;
    private final Context context;

    public MeasurePresenter(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void onMeasureStateChange(int newState) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        send(intent);
    }

    /**
     * Only weight is put in the intent; weightRatio is not sent.
     */
    public void onGetRealTimeWeight(double weight, double weightRatio) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        send(intent);
    }

    public void onGetData(ScaleMeasuredBean data) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        send(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        // Copied into a new ArrayList because putParcelableArrayListExtra takes only an ArrayList;
        // the caller's list is left as it is.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", new ArrayList<>(dataList));
        send(intent);
    }

    public void onError(String msg, int code) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", msg);
        // The error code and the message travel as separate extras on one intent.
        send(intent);
    }

    private void send(Intent intent) {
        // Added last, to every intent, so each broadcast names its scale even when the address was
        // changed after construction.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
