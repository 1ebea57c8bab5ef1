package com.dravanex.scale.wsp.command;

import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds each command sent to a WSP scale and writes it through the manager.
 */
public class WspCommandSender {
    private final WspBleManager bleManager;

    public WspCommandSender(WspBleManager bleManager) {
        this.bleManager = bleManager;
    }

    // TODO issue 6: every method below
    public void syncTime(Date date) {
    }

    public void readSN() {
    }

    public void sendLocation(String longitude, String latitude) {
    }

    public void userDefinedDelete(ArrayList<UserInfo> users) {
    }

    public void deleteUsers(ArrayList<UserInfo> users) {
    }

    public void modifyUserInfo(UserInfo userInfo) {
    }

    public void visitUser(int userIndex, int key) {
    }

    public void registerUser(int key) {
    }

    public void readBodyCompositionFeature() {
    }

    public void readWeightFeature() {
    }

    public void sendUserId(int userIndex, int length, String userId) {
    }

    public void sendIndicateConfig(int userIndex, IndicateConfig indicateConfig) {
    }

    public void syncDone() {
    }

    public void requestUserList() {
    }

    public void sendRawBytes(byte[] data) {
    }

    public void setUnit(int unit) {
    }

    public void delayScreenOff() {
    }

    public void reset() {
    }

    public void updateMeasureRecord(int userIndex, double weightKg) {
    }

    public void startOta(int version, long other) {
    }
}
