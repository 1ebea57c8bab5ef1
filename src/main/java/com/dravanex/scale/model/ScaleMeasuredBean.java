/*
 * Pairs a BleScaleData with its BleUser, computes BMI and body fat into that data, and carries
 * both as a Parcelable. writeToParcel writes data and user with writeSerializable and then the
 * protocol type, and the Parcel constructor reads them back in that same order, so the two must
 * change together.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A measurement with the user it belongs to, sent in the data broadcasts. Protocol type 1 marks a
 * WSP scale's record.
 */
public class ScaleMeasuredBean implements Parcelable {
    private BleScaleData data;
    private BleUser user;
    private int scaleProtocolType;

    public ScaleMeasuredBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: data, user, protocol type.
     */
    protected ScaleMeasuredBean(Parcel in) {
        data = (BleScaleData) in.readSerializable();
        user = (BleUser) in.readSerializable();
        scaleProtocolType = in.readInt();
    }

    /**
     * The measurement with BMI and body fat computed from its weight, resistance and user; null
     * without data or user. BMI is weight / height(m)^2. Body fat comes from the fat-free mass of
     * the NHANES III bioimpedance equations (Sun et al., Am J Clin Nutr 2003;77:331-340), height
     * in cm and resistance in ohm; without a resistance there is no body fat (0). Both to 0.1.
     */
    public ScaleMeasuredBean generate() {
        if (data == null || user == null) {
            return null;
        }
        double weight = data.getWeight();
        double height = user.getHeight();
        int resistance = data.getResistance();
        // Example: 70 kg at 175 cm is 70 / 3.0625 = 22.86, stored as 22.9. The expression
        // evaluates left to right as height / 100 * height / 100, which is still height squared
        // over 10000.
        data.setBmi(round(weight / (height / 100 * height / 100)));
        if (resistance > 0) {
            // Example: male, 70 kg, 175 cm, 500 ohm. The index is 30625 / 500 = 61.25, the
            // fat-free mass is -10.68 + 39.81 + 18.2 + 10 = 57.33 kg, and body fat is (70 - 57.33)
            // / 70 * 100 = 18.1 %.
            double index = height * height / resistance;
            double fatFreeMass = user.getGender() == 0
                    ? -10.68 + 0.65 * index + 0.26 * weight + 0.02 * resistance
                    : -9.53 + 0.69 * index + 0.17 * weight + 0.02 * resistance;
            data.setBodyfat(round((weight - fatFreeMass) / weight * 100));
        } else {
            data.setBodyfat(0);
        }
        // Returns this after writing into the BleScaleData it holds, so any other reference to
        // that data object sees the new BMI and body fat too.
        return this;
    }

    /**
     * Math.round returns a long, so dividing by 10.0 keeps one decimal: 22.857 becomes 228.57,
     * then 229, then 22.9. Halves round up.
     */
    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(data);
        dest.writeSerializable(user);
        dest.writeInt(scaleProtocolType);
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };
}
