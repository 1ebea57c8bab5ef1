/*
 * Carries one Date for setting a WSP scale's clock and parcels it as epoch milliseconds, read back
 * with new Date(long).
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The time to set on a WSP scale.
 */
public class SyncTime implements Parcelable {
    private Date date;

    public SyncTime(Date date) {
        this.date = date;
    }

    protected SyncTime(Parcel in) {
        date = new Date(in.readLong());
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires a non-null date, because its millisecond value is written directly; the Parcel
        // constructor always yields a non-null Date.
        dest.writeLong(date.getTime());
    }

    public static final Creator<SyncTime> CREATOR = new Creator<SyncTime>() {
        @Override
        public SyncTime createFromParcel(Parcel in) {
            return new SyncTime(in);
        }

        @Override
        public SyncTime[] newArray(int size) {
            return new SyncTime[size];
        }
    };
}
