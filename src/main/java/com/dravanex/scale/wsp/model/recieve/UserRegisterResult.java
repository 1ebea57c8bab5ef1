/*
 * Carries the register answer in a broadcast as a Parcelable. The decoder fills success from
 * result 1 and the index from the answer's fourth byte, which is 0 when the scale sent none.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's answer to registering a user: success and the index it gave the user.
 */
public class UserRegisterResult implements Parcelable {
    private boolean success;
    private int userIndex;

    public UserRegisterResult(boolean success, int userIndex) {
        this.success = success;
        this.userIndex = userIndex;
    }

    protected UserRegisterResult(Parcel in) {
        // Reads in the order writeToParcel writes, success then index. A change on either side
        // alone would misread the Parcel.
        success = in.readBoolean();
        userIndex = in.readInt();
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBoolean(success);
        dest.writeInt(userIndex);
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel in) {
            return new UserRegisterResult(in);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };
}
