package com.dravanex.scale.model;

import java.util.Date;

/**
 * One broadcast scale advertisement, decoded for its category.
 */
public class BaseBroadcastData {
    private String appMac;
    private int bleVersion;
    private int scaleVersion;
    private int currentSendStoreDataCount;
    private int totalStoreDataCount;
    private int measureCode;
    private Date measureDate;
    private int resistanceValue;
    private int unitType;
    private double weight;
    private boolean steady;
    private boolean storeData;
    private boolean supportStUnit;

    /**
     * Null when the bytes are no advertisement of that category.
     */
    public static BaseBroadcastData buildData(byte[] data, int category) {
        // TODO issue 5
        return null;
    }

    public String getAppMac() {
        return appMac;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public int getUnitType() {
        return unitType;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return steady;
    }

    public boolean isStoreData() {
        return storeData;
    }

    public boolean isSupportStUnit() {
        return supportStUnit;
    }
}
