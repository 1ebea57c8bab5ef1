/*
 * Implemented by the connection. The onWrite methods carry frames to the characteristic their UUID
 * names, readBattery requests the battery read, and isHoltek chooses where module commands are
 * written. The other methods pass decoded results up. QNDecoderImpl and DoubleDecoderImpl are the
 * callers.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * What a BLE scale decoder reports and asks of its connection.
 */
public interface QNDecoderCallback {
    void onWriteScaleData(UUID gattUUID, byte[] data);

    void onWriteBleData(UUID gattUUID, byte[] data);

    void onWriteModelData(UUID gattUUID, byte[] data);

    boolean isHoltek();

    void onMeasureStateChange(int newState);

    void onGetRealTimeWeight(double weightKg, double weightLb);

    void onGetData(ScaleMeasuredBean data);

    void onGetStoreData(List<ScaleMeasuredBean> dataList);

    void onNeedSetFatAndBmiLevel(UUID serviceUUID, ScaleMeasuredBean data);

    void readBattery(UUID serviceUUID);

    void onGetBatteryInfo(int battery);

    void isHeartRateScale(boolean isHeartRate);

    void getWriteScaleModel(String mac, String internalModel);

    void writeScaleModelSuccess();

    void getStableWeightData(double weight);

    void getScaleInfo(int scaleVersion, int bleVersion);
}
