/*
 * Builds an app-facing measurement in place. convertData wraps the raw BleScaleData and the user's
 * BleUser in a ScaleMeasuredBean, runs generate, then copies five values from the raw data and
 * returns this.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

/**
 * A measurement as an app reads it: the weight, heart rate and time the scale sent, and the BMI and
 * body fat that ScaleMeasuredBean.generate computes for the user.
 */
public class QNScaleData {
    private double weight;
    private double bmi;
    private double bodyFat;
    private int heartRate;
    private Date measureTime;

    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        // toBleUser yields null for a gender other than "male" or "female", and the bean is then
        // given null as its user.
        bean.setUser(user.toBleUser(user));
        bean.generate();
        // Values are read from data after generate has run on the bean that holds it.
        weight = data.getWeight();
        bmi = data.getBmi();
        bodyFat = data.getBodyfat();
        heartRate = data.getHeartRate();
        measureTime = data.getMeasureTime();
        return this;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyFat() {
        return bodyFat;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public Date getMeasureTime() {
        return measureTime;
    }
}
