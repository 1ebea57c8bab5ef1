package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

/**
 * A measurement as an app reads it.
 */
public class QNScaleData {

    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        // TODO issue 4
        return this;
    }
}
