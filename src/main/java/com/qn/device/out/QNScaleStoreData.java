/*
 * Holds one offline record as plain fields. buildStoreData copies the weight, both resistances,
 * heart rate and time from a BleScaleData. generateScaleData rebuilds a BleScaleData from those
 * fields and passes it through QNScaleData.convertData for the user that was set. userMatched is a
 * separate flag that generateScaleData does not read.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * A record the scale stored while no phone was connected. Set a user (WSP records come matched)
 * and generateScaleData computes its indicators.
 */
public class QNScaleStoreData {
    private QNUser user;
    private boolean userMatched;
    private QNBleDevice device;
    private double weight;
    private int resistance50;
    private int resistance500;
    private int heartRate;
    private Date measureTime;

    /**
     * Returns this, so a new instance can be built and filled in one expression.
     */
    public QNScaleStoreData buildStoreData(BleScaleData data, QNBleDevice device) {
        this.device = device;
        weight = data.getWeight();
        // The 50 resistance field takes the decoder's plain resistance value.
        resistance50 = data.getResistance();
        resistance500 = data.getResistance500();
        heartRate = data.getHeartRate();
        measureTime = data.getMeasureTime();
        return this;
    }

    /**
     * The record as a measurement of its user; null without a user.
     */
    public QNScaleData generateScaleData() {
        if (user == null) {
            return null;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance(resistance50);
        data.setResistance500(resistance500);
        data.setHeartRate(heartRate);
        data.setMeasureTime(measureTime);
        // Builds a fresh QNScaleData on each call, so every call after setUser gives an
        // independent result for the current user.
        return new QNScaleData().convertData(device, data, user);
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

    public QNUser getUser() {
        return user;
    }

    public boolean isUserMatched() {
        return userMatched;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Only buildStoreData sets the time, so a record filled through setters alone keeps it null.
     */
    public Date getMeasureTime() {
        return measureTime;
    }
}
