/*
 * Acts as a UserInfo under another name for visit and delete requests. It reuses the parent's
 * parcel layout through super(in) and adds a setter that takes a boxed index.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;

/**
 * A user to visit or delete on a WSP scale: its index and key.
 */
public class VisitUser extends UserInfo {

    public VisitUser() {
    }

    protected VisitUser(Parcel in) {
        super(in);
    }

    public void setUserIndex(Integer userIndex) {
        // The conditional has type int, so this calls the inherited setUserIndex(int) and does not
        // recurse. A null index becomes 0.
        setUserIndex(userIndex == null ? 0 : userIndex.intValue());
    }

    public static final Creator<VisitUser> CREATOR = new Creator<VisitUser>() {
        @Override
        public VisitUser createFromParcel(Parcel in) {
            return new VisitUser(in);
        }

        @Override
        public VisitUser[] newArray(int size) {
            return new VisitUser[size];
        }
    };
}
