/*
 * Holds the eight values a WSP scale keeps for one user, in mutable fields with plain setters. It
 * parcels them in a fixed order: six ints, the date as a long, then the sport level. The Parcel
 * constructor reads them back in that same order, so a field added on one side must go at the same
 * position on the other. A null date travels as -1.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A user as a WSP scale stores it. Gender 1 is male, 0 female.
 */
public class UserInfo implements Parcelable {
    /**
     * No setter checks ranges: index, key, gender and the rest are stored as given. A new instance
     * starts with every int at 0 and a null date.
     */
    private int userIndex;
    private int key;
    private int height;
    private int gender;
    private int age;
    private int algorithm;
    private Date date;
    private int sportLevel;

    public UserInfo() {
    }

    protected UserInfo(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
        height = in.readInt();
        gender = in.readInt();
        age = in.readInt();
        algorithm = in.readInt();
        long time = in.readLong();
        // -1 is the null marker that writeToParcel writes, so a date whose time is exactly -1 ms
        // comes back as null.
        date = time == -1 ? null : new Date(time);
        sportLevel = in.readInt();
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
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

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    @Override
    public String toString() {
        // Shows only index, key and height; gender, age, algorithm, date and sport level are left
        // out.
        return "UserInfo{index=" + userIndex + ", key=" + key + ", height=" + height + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(key);
        dest.writeInt(height);
        dest.writeInt(gender);
        dest.writeInt(age);
        dest.writeInt(algorithm);
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeInt(sportLevel);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
