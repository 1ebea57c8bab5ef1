/*
 * Carries every option connectWspDevice reads for one WSP scale session as plain mutable fields:
 * the user and the registration mode flags, user slots to delete, an optional network, server
 * addresses, coordinates and two switches. No setter checks or combines its values, and the
 * booleans all start false.
 */
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * How connectWspDevice treats a WSP scale: the user and whether it registers, changes or visits,
 * the users to delete, the network settings, and the bow scale's location and serial number.
 */
public class QNWspConfig {
    /**
     * Null until set; nothing here requires a user.
     */
    private QNUser curUser;
    /**
     * regist, change and visitor are separate flags, and no setter clears the others, so any
     * combination can be set at once.
     */
    private boolean regist;
    private boolean change;
    private boolean visitor;
    /**
     * Starts empty, and the setter turns null into a new empty list, so the getter never returns
     * null.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    private QNWiFiConfig wifiConfig;
    private String dataUrl;
    private String otaUrl;
    private String encryption;
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public List<Integer> getDeleteUsers() {
        // Returns the live list, so a caller that adds to it changes this config directly.
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        // A caller-supplied list is kept as it is rather than copied, so later changes the caller
        // makes to it show up here too.
        this.deleteUsers = deleteUsers == null ? new ArrayList<Integer>() : deleteUsers;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        // Null means no network settings; validity is checked by QNWiFiConfig itself, not here.
        this.wifiConfig = wifiConfig;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        // Kept as text exactly as given, with no range or format check in this class.
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }
}
