/*
 * Describes a measuring user for the SDK and converts it to and from the decoders' BleUser. create
 * and fromBleUser build a new QNUser and leave the instance they are called on untouched.
 * toBleUser maps "male" and "female" to 0 and 1, and setBleUser maps back, reading 1 as female and
 * any other value as male. Shape, goal and indicator settings live only on this side: toBleUser
 * passes on just the indicator settings, and setBleUser changes none of the three.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * A measuring user as an app builds it with QNBleApi.buildUser. Gender is "male" or "female".
 */
public class QNUser {
    private String userId;
    private int height;
    private String gender;
    private Date birthDay;
    private int athleteType;
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    private int index;
    private int secret;
    private QNIndicateConfig indicateConfig;

    /**
     * Stores the arguments as given; this method checks nothing.
     */
    public QNUser create(String userId, int height, String gender, Date birthDay, int athleteType, UserShape userShape, UserGoal userGoal,
                         double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig) {
        QNUser user = new QNUser();
        user.userId = userId;
        user.height = height;
        user.gender = gender;
        user.birthDay = birthDay;
        user.athleteType = athleteType;
        user.userShape = userShape;
        user.userGoal = userGoal;
        user.clothesWeight = clothesWeight;
        user.index = index;
        user.secret = secret;
        user.indicateConfig = indicateConfig;
        return user;
    }

    /**
     * The decoders' view of the user; null when the gender is neither "male" nor "female".
     */
    public BleUser toBleUser(QNUser user) {
        // The gender comparison is case-sensitive, so "Male" also gives null.
        if (user == null || (!"male".equals(user.gender) && !"female".equals(user.gender))) {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender("male".equals(user.gender) ? 0 : 1);
        bleUser.setBirthday(user.birthDay);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        // A null indicator config stays null; otherwise it is converted through the
        // package-private toIndicateConfig.
        bleUser.setIndicateConfig(user.indicateConfig == null ? null : user.indicateConfig.toIndicateConfig());
        return bleUser;
    }

    /**
     * Starts from a new QNUser, so shape and goal stay SHAPE_NONE and GOAL_NONE and the indicator
     * config stays null.
     */
    public QNUser fromBleUser(BleUser bleUser) {
        QNUser user = new QNUser();
        user.setBleUser(bleUser);
        return user;
    }

    /**
     * Takes id, height, gender, birthday, athlete type, index and key from the decoders' user.
     */
    public void setBleUser(BleUser bleUser) {
        userId = bleUser.getUserId();
        height = bleUser.getHeight();
        // Only 1 reads as female; 0 and any other code read as male.
        gender = bleUser.getGender() == 1 ? "female" : "male";
        birthDay = bleUser.getBirthday();
        athleteType = bleUser.getAthleteType();
        // Clothes weight is copied as well.
        clothesWeight = bleUser.getClothesWeight();
        index = bleUser.getUserIndex();
        secret = bleUser.getUserKey();
    }

    /**
     * Changes only the index; the secret and every other field stay as they are.
     */
    public void updateUserIndex(int index) {
        this.index = index;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        return secret;
    }

    public QNIndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    @Override
    public String toString() {
        return "QNUser{userId=" + userId + ", height=" + height + ", gender=" + gender
                + ", athleteType=" + athleteType + ", index=" + index + "}";
    }
}
