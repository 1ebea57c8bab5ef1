/*
 * Bridges an app's own BLE link to the SDK decoders. Incoming characteristic values go through
 * onGetBleData into a QNDecoder, and the decoder's outgoing frames return through DecoderCallback
 * to the app's QNBleProtocolDelegate. Measurement events go to a MeasurePresenter bound to the
 * scale's mac, and battery readings go out as a local broadcast carrying the same mac. The
 * decoder, presenter and delegate are fixed at construction, so one handler serves one scale and
 * one user.
 */
package com.qn.device.out;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * Runs the scale protocol for an app that owns the BLE link. The app subscribes to
 * ScaleBleManager.MEASURE, feeds every value it receives (and the battery level it reads) into
 * onGetBleData, and writes what the delegate is given. Results reach the data listener through
 * the same broadcasts as a connection made by the SDK.
 */
public class QNBleProtocolHandler {
    private static final String TAG = "QNBleProtocolHandler";

    private final QNBleProtocolDelegate delegate;
    private final Context context;
    private final String mac;
    /**
     * Receives state changes, live weights, and finished and stored measurements from the decoder
     * callback, keyed by the scale's mac.
     */
    private final MeasurePresenter presenter;
    private final QNDecoder decoder;

    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        // The mac comes from the BleScale and keys both the presenter and the battery broadcast.
        this.mac = scale.getMac();
        presenter = new MeasurePresenter(mac, context);
        DecoderCallback callback = new DecoderCallback();
        // Category 130 scales get DoubleDecoderImpl and every other category gets QNDecoderImpl;
        // both report back through the same callback.
        decoder = scale.getScaleCategory() == 130 ? new DoubleDecoderImpl(scale, user, callback) : new QNDecoderImpl(scale, user, callback);
    }

    /**
     * A value the app's link received from the scale.
     */
    public void onGetBleData(String serviceUUID, String characteristicUUID, byte[] data) {
        // Logs every received value with its characteristic and hex bytes before decoding it.
        QNLogUtils.logAndWrite(TAG, "收到 " + characteristicUUID + " " + QNLogUtils.byte2hex(data));
        // The characteristic string must be a valid UUID; otherwise UUID.fromString throws
        // IllegalArgumentException before the decoder sees the data.
        decoder.decode(UUID.fromString(characteristicUUID), data);
    }

    private class DecoderCallback implements QNDecoderCallback {
        /**
         * All three kinds of decoder write share this path and always address
         * ScaleBleManager.SERVICE, so the app receives the service and characteristic as strings.
         */
        private void write(UUID characteristic, byte[] data) {
            QNLogUtils.logAndWrite(TAG, "发送 " + QNLogUtils.byte2hex(data));
            delegate.writeCharacteristicValue(ScaleBleManager.SERVICE.toString(), characteristic.toString(), data);
        }

        @Override
        public void onWriteScaleData(UUID gattUUID, byte[] data) {
            write(gattUUID, data);
        }

        @Override
        public void onWriteBleData(UUID gattUUID, byte[] data) {
            write(gattUUID, data);
        }

        @Override
        public void onWriteModelData(UUID gattUUID, byte[] data) {
            write(gattUUID, data);
        }

        @Override
        public boolean isHoltek() {
            return false;
        }

        @Override
        public void onMeasureStateChange(int newState) {
            presenter.onMeasureStateChange(newState);
        }

        @Override
        public void onGetRealTimeWeight(double weightKg, double weightLb) {
            presenter.onGetRealTimeWeight(weightKg, weightLb);
        }

        @Override
        public void onGetData(ScaleMeasuredBean data) {
            presenter.onGetData(data);
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
            presenter.onGetStoreData(dataList);
        }

        @Override
        public void onNeedSetFatAndBmiLevel(UUID serviceUUID, ScaleMeasuredBean data) {
            // If generate returns null, nothing is sent. Otherwise the levels come from the
            // adapter registered with LevelAdapterManager, or from DefaultFatAndBmiLevelAdapter
            // when none is registered.
            ScaleMeasuredBean measuredData = data.generate();
            FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (adapter == null) {
                adapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (measuredData != null) {
                BleScaleData scaleData = measuredData.getData();
                // Sends the computed body fat and BMI, with their levels, back through the decoder
                // on the service UUID it asked with.
                decoder.sendFatAndBmiLevel(serviceUUID, scaleData.getBodyfat(), adapter.getBodyfatLevel(scaleData), scaleData.getBmi(), adapter.getBmiLevel(scaleData));
            }
        }

        @Override
        public void readBattery(UUID serviceUUID) {
            // The handler has no way to read from the link, so it only logs here; the app reads
            // ScaleBleManager.BATTERY_LEVEL itself and passes the value to onGetBleData.
            QNLogUtils.log(TAG, "电量由应用读取 " + ScaleBleManager.BATTERY_LEVEL);
        }

        @Override
        public void onGetBatteryInfo(int battery) {
            // Sent only through this app's LocalBroadcastManager, carrying the battery level and
            // the scale's mac under fixed action and extra keys.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean isHeartRate) {
            // This and the following decoder reports go only to the log; nothing from them is
            // passed on.
            QNLogUtils.log(TAG, "isHeartRateScale:" + isHeartRate);
        }

        @Override
        public void getWriteScaleModel(String mac, String internalModel) {
            QNLogUtils.log(TAG, "写入型号:" + mac + "," + internalModel);
        }

        @Override
        public void writeScaleModelSuccess() {
            QNLogUtils.log(TAG, "写入型号成功");
        }

        @Override
        public void getStableWeightData(double weight) {
            QNLogUtils.log(TAG, "稳定体重:" + weight);
        }

        @Override
        public void getScaleInfo(int scaleVersion, int bleVersion) {
            QNLogUtils.log(TAG, "scaleVersion=" + scaleVersion + ",bleVersion=" + bleVersion);
        }
    }
}
