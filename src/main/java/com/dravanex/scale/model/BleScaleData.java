/*
 * Mutable record of one measurement. It is Serializable because ScaleMeasuredBean writes it into a
 * Parcel with writeSerializable, so any field added must itself be serializable. BMI and body fat
 * stay 0 until ScaleMeasuredBean.generate fills them from the weight, the resistance and the user.
 */
package com.dravanex.scale.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One measurement: what the scale sent and what the SDK computed from it.
 */
public class BleScaleData implements Serializable {
    private double weight;
    /**
     * Date is mutable and is kept by reference, not copied.
     */
    private Date measureTime;
    /**
     * A value of 0 makes generate skip the body fat equation and store 0.
     */
    private int resistance;
    private int resistance500;
    private int heartRate;
    private double bmi;
    private double bodyfat;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getResistance() {
        return resistance;
    }

    public void setResistance(int resistance) {
        this.resistance = resistance;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }
}
