/*
 * Turns each result of the WSP decoder into a local broadcast that carries the device address.
 * Most actions and extras are built from one prefix, but the connection-state broadcast has its
 * own action and extra. Live weight, visitor weight and weight result all go out as the same
 * real-time weight broadcast, so receivers cannot tell them apart. LocalBroadcastManager delivers
 * only to receivers in the same process.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a WSP scale's results as the local broadcasts that ScaleEventReceiver and
 * DataEventReceiver read.
 */
public class WspMeasureManager {
    private static final String TAG = "WspMeasureManager";
    private static final String PREFIX = "com.dravanex.scale.constant.";
    /**
     * Not final, because setDeviceAddress changes the address that later broadcasts carry.
     */
    private String deviceAddress;
    private final Context context;

    public WspMeasureManager(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    private void send(Intent intent) {
        // Every broadcast gets the address, so a receiver can tell which scale sent it.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void send(String action, String extra, Parcelable value) {
        // Both the action and the extra key get PREFIX in front.
        send(new Intent(PREFIX + action).putExtra(PREFIX + extra, value));
    }

    private void sendWeight(double weight) {
        send(new Intent(PREFIX + "BROADCAST_GET_REAL_TIME_WEIGHT").putExtra(PREFIX + "EXTRA_WEIGHT", weight));
    }

    public void startMeasure() {
        // A measurement start goes out as connection state 5.
        onMeasureStateChange(5);
    }

    /**
     * Measure states, WiFi states (20 joining, 21 failed, 22 joined) and 0 when released.
     */
    public void onMeasureStateChange(int newState) {
        send(new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE").putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState));
    }

    public void onGetRealTimeWeight(double weight, double resistance) {
        sendWeight(weight);
    }

    public void onGetData(ScaleMeasuredBean data, boolean eightElectrodes) {
        // eightElectrodes is only logged; the broadcast carries just the bean.
        QNLogUtils.logAndWrite(TAG, "测量数据,八电极:" + eightElectrodes);
        send("BROADCAST_GET_REAL_TIME_DATA", "EXTRA_MEASURED_DATA", data);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> storeData, boolean eightElectrodes) {
        QNLogUtils.logAndWrite(TAG, "存储数据" + storeData.size() + "条,八电极:" + eightElectrodes);
        // putParcelableArrayListExtra needs an ArrayList. The copy also keeps later additions to
        // the decoder's list out of this broadcast.
        send(new Intent(PREFIX + "BROADCAST_GET_STORE_DATA").putParcelableArrayListExtra(PREFIX + "EXTRA_STORE_DATAS",
                new ArrayList<>(storeData)));
    }

    public void onUserRegistered(UserRegisterResult result) {
        send("BROADCAST_GET_USER_REGISTER_DATA", "EXTRA_USER_REGISTER_DATA", result);
    }

    public void onUserVisited(UserVisitResult result) {
        send("BROADCAST_GET_USER_VISIT_DATA", "EXTRA_USER_VISIT_DATA", result);
    }

    public void onUserSyncDone(String userId, int userIndex, boolean syncFlag) {
        // Only syncFlag is broadcast; userId and userIndex go to the log.
        QNLogUtils.logAndWrite(TAG, "用户信息同步完成 userId=" + userId + ",index=" + userIndex + ",result=" + syncFlag);
        send(new Intent(PREFIX + "BROADCAST_ON_SYNC_USER_INFO_COMPLETE").putExtra(PREFIX + "EXTRA_ON_SYNC_USER_RESULT", syncFlag));
    }

    /**
     * The scale's users were changed elsewhere; no receiver reads this, so it is only logged.
     */
    public void onSyncFlagChanged(boolean syncFlag) {
        QNLogUtils.logAndWrite(TAG, "秤端用户数据已变更:" + syncFlag);
    }

    public void onUserDefinedDeleted(UserDefinedDeleteResult result) {
        send("BROADCAST_GET_USER_DEFINED_DELETE_DATA", "EXTRA_USER_DEFINED_DELETE_DATA", result);
    }

    public void onVisitorWeight(double weightKg) {
        sendWeight(weightKg);
    }

    /**
     * The bow scale's location answer.
     */
    public void onSettingsChanged(boolean success) {
        send(new Intent(PREFIX + "BROADCAST_GET_WSP_BOW_LOCATION").putExtra(PREFIX + "EXTRA_WSP_BOW_LOCATION", success));
    }

    /**
     * A message of the scale's WiFi module: the bow scale's serial number.
     */
    public void onWifiMessage(String message) {
        send(new Intent(PREFIX + "BROADCAST_GET_WSP_BOW_SN").putExtra(PREFIX + "EXTRA_GET_WSP_BOW_SN", message));
    }

    public void onWeightResult(double weightKg, boolean isStable, double resistance) {
        // isStable is only logged, and the weight goes out like a live weight.
        QNLogUtils.log(TAG, "体重结果:" + weightKg + ",稳定:" + isStable);
        sendWeight(weightKg);
    }
}
