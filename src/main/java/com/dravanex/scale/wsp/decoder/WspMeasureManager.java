package com.dravanex.scale.wsp.decoder;

import android.content.Context;

import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;

/**
 * Sends a WSP scale's results as the local broadcasts that ScaleEventReceiver and
 * DataEventReceiver read.
 */
public class WspMeasureManager {
    private String deviceAddress;
    private final Context context;

    public WspMeasureManager(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void startMeasure() {
        // TODO issue 6
    }

    public void onMeasureStateChange(int newState) {
        // TODO issue 6
    }

    public void onGetRealTimeWeight(double weight, double resistance) {
        // TODO issue 6
    }

    public void onGetData(ScaleMeasuredBean data, boolean eightElectrodes) {
        // TODO issue 6
    }

    public void onGetStoreData(List<ScaleMeasuredBean> storeData, boolean eightElectrodes) {
        // TODO issue 6
    }

    public void onUserRegistered(UserRegisterResult result) {
        // TODO issue 6
    }

    public void onUserVisited(UserVisitResult result) {
        // TODO issue 6
    }

    public void onUserSyncDone(String userId, int userIndex, boolean syncFlag) {
        // TODO issue 6
    }

    public void onSyncFlagChanged(boolean syncFlag) {
        // TODO issue 6
    }

    public void onUserDefinedDeleted(UserDefinedDeleteResult result) {
        // TODO issue 6
    }

    public void onVisitorWeight(double weightKg) {
        // TODO issue 6
    }

    public void onSettingsChanged(boolean success) {
        // TODO issue 6
    }

    public void onWifiMessage(String message) {
        // TODO issue 6
    }

    public void onWeightResult(double weightKg, boolean isStable, double resistance) {
        // TODO issue 6
    }
}
