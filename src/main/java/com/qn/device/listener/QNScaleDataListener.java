/*
 * Declares measurement callbacks, each given the QNBleDevice. They carry an unsteady weight as a
 * double, a finished QNScaleData, the stored records as a CopyOnWriteArrayList, an int electric
 * value, and int state and event codes.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.concurrent.CopyOnWriteArrayList;

public interface QNScaleDataListener {
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, CopyOnWriteArrayList<QNScaleStoreData> storedDataList);

    void onGetElectric(QNBleDevice device, int electric);

    void onScaleStateChange(QNBleDevice device, int status);

    void onScaleEventChange(QNBleDevice device, int scaleEvent);
}
