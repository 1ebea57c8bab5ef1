/*
 * Process-wide list of WSP users awaiting deletion, stored through setDeleteUser and read through
 * getDeleteUser; it starts null.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Users a WSP scale is to delete on the next connection.
 */
public class WspUserDeleteConfig {
    private static final WspUserDeleteConfig instance = new WspUserDeleteConfig();
    private List<UserInfo> deleteUser;

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return instance;
    }

    public List<UserInfo> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<? extends UserInfo> users) {
        // Copies the given list, so later changes to the caller's list don't alter what is stored;
        // null stores null. The getter returns the stored list itself.
        deleteUser = users == null ? null : new ArrayList<UserInfo>(users);
    }
}
