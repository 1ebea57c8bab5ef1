/*
 * Extends the scale data callbacks with three WSP results: the QNUser after registration, a
 * boolean location sync outcome and the sn string.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

public interface QNWspScaleDataListener extends QNScaleDataListener {
    void wspRegisterUserComplete(QNBleDevice device, QNUser user);

    void wspLocationSyncStatus(QNBleDevice device, boolean success);

    void wspReadSnComplete(QNBleDevice device, String sn);
}
