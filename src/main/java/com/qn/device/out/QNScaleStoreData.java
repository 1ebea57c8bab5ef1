package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

/**
 * A record the scale stored while no phone was connected.
 */
public class QNScaleStoreData {
    private QNUser user;
    private boolean userMatched;
    private QNBleDevice device;
    private double weight;
    private int resistance50;
    private int resistance500;
    private int heartRate;

    public QNScaleStoreData buildStoreData(BleScaleData data, QNBleDevice device) {
        // TODO issue 4
        return this;
    }

    public QNScaleData generateScaleData() {
        // TODO issue 4
        return null;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public void setUserMatched(boolean userMatched) {
        this.userMatched = userMatched;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }
}
