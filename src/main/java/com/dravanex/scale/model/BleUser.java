/*
 * Mutable profile of the person measuring. ScaleMeasuredBean.generate reads its height and gender,
 * and it travels with the measurement into a Parcel, which is why it and IndicateConfig are
 * Serializable. Apart from calcAge every method is a plain accessor with no checks. toString
 * leaves out the birthday, the clothes weight and the indicator settings.
 */
package com.dravanex.scale.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * The measuring user as the decoders see it. Gender 0 is male, 1 female.
 */
public class BleUser implements Serializable {
    private String userId;
    /**
     * generate divides this by 100 for BMI and squares it for the impedance index, so it is taken
     * in centimetres.
     */
    private int height;
    /**
     * generate takes the first fat-free-mass equation only for 0; every other value uses the
     * second one.
     */
    private int gender;
    private Date birthday;
    private int algorithm;
    private int athleteType;
    private int sportLevel;
    private double clothesWeight;
    private int userIndex;
    private int userKey;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    private IndicateConfig indicateConfig;

    /**
     * Whole years from the birthday to today; 0 without a birthday.
     */
    public int calcAge() {
        if (birthday == null) {
            return 0;
        }
        // Both calendars use the default time zone and locale, so the age turns over at local
        // midnight.
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Example: for someone born on day 200 of 1990, on day 100 of 2024 the year gap is 34.
        // Since 100 < 200 the birthday has not come yet, giving 33.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        // A birthday in the future gives a negative gap; clamping returns 0 then.
        return Math.max(age, 0);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    @Override
    public String toString() {
        return "BleUser{userId=" + userId + ", height=" + height + ", gender=" + gender
                + ", algorithm=" + algorithm + ", index=" + userIndex + ", key=" + userKey
                + ", visitor=" + visitorMode + "}";
    }
}
