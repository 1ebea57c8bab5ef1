/*
 * Runs one WSP scale's Bluetooth LE session and routes its traffic both ways. connect stores the
 * user, scale, MAC and WiFi info and starts the base profile service. onDeviceConnected builds a
 * WspDecoderAdapter and a WspCommandSender; after that, incoming characteristic bytes go to the
 * decoder, which calls back into this object, and most callbacks are passed on to the
 * WspMeasureManager. onDeviceReady sends the setup commands, then either syncs the user at once
 * or, when WiFi info is present, sends pending deletions and WiFi info after a delay and leaves
 * user sync to onBowReady. Other app code sends commands as local broadcasts, which run only while
 * connected; a single static instance is shared until onDestroy clears it.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.decoder.WspCallback;
import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;
import com.dravanex.scale.wsp.decoder.WspMeasureManager;
import com.dravanex.scale.wsp.command.WspCommandSender;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as both the decoder's callback target and the BLE manager's listener, so events from the
 * scale and from the link layer all arrive here.
 */
public class WspBleServiceManager extends BleProfileServiceManager
        implements WspCallback, WspBleManager.WspBleListener {
    /**
     * Set only by connect; onDeviceConnected hands them to the decoder, so connect must run before
     * the device connects.
     */
    private BleUser user;
    private BleScale scale;

    /**
     * Copied from the scale in connect; whether it is null decides which path onDeviceReady and
     * onBowReady take.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Created lazily by getInstance and set back to null at the end of onDestroy, so the next
     * getInstance builds a new manager and registers a new receiver.
     */
    private static WspBleServiceManager instance;

    /**
     * Kept across reconnects (connect only updates its address) and dropped in onDestroy; every
     * forwarding callback checks it for null first.
     */
    private WspMeasureManager measureManager;
    /**
     * Rebuilt on each connection in onDeviceConnected around bleManager.
     */
    private WspCommandSender commandSender;
    /**
     * Null until onDeviceConnected and again after onDestroy; while null, incoming data and
     * broadcast commands are ignored.
     */
    private WspDecoderAdapter decoderAdapter;

    /**
     * Set through setSyncFlag and passed on to the measure manager when onUserSyncDone fires.
     */
    private boolean syncFlag;

    /**
     * Created once by initializeManager and reused for the life of this instance.
     */
    private WspBleManager bleManager;

    /**
     * Not guarded by a lock; the context is used only on the first call, and later calls ignore it
     * until onDestroy resets the instance.
     */
    protected static WspBleServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new WspBleServiceManager(context);
        }
        return instance;
    }

    /**
     * Registers commandReceiver for "action_send_wsp_cmd" on the local broadcast manager;
     * onDestroy unregisters it.
     */
    private WspBleServiceManager(Context context) {
        super(context);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("action_send_wsp_cmd");
        LocalBroadcastManager.getInstance(context).registerReceiver(commandReceiver, filter);
    }

    private WspBleServiceManager() {
    }

    /**
     * Returns the same WspBleManager on every call, so the base class and this class always share
     * one link object.
     */
    @Override
    protected BleManager initializeManager() {
        if (null == bleManager) {
            bleManager = new WspBleManager(mContext);
        }
        return bleManager;
    }

    /**
     * A null user or scale is treated as a request to disconnect. If no bleManager exists yet, the
     * whole service is torn down; otherwise only the link is dropped and this instance stays
     * usable.
     */
    public void connect(Context context, BleScale bleScale, BleUser bleUser) {
        if (bleUser == null || bleScale == null) {
            if (bleManager == null) {
                onDestroy();
            } else {
                bleManager.disconnect();
            }
        } else {
            this.user = bleUser;
            this.scale = bleScale;
            // The address is stored before the measure manager is created or updated, so either
            // one receives the current MAC.
            mDeviceAddress = bleScale.getMac();
            this.wifiInfo = bleScale.getWspWiFIInfo();
            QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "wsp连接传入的用户信息：" + user.toString());
            QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "wsp连接传入的秤端信息：" + bleScale.toString());
            if (measureManager == null) {
                measureManager = new WspMeasureManager(mDeviceAddress, mContext);
            } else {
                measureManager.setDeviceAddress(mDeviceAddress);
            }
            // Starts the base class connection to the stored address; the connect and ready
            // callbacks below follow from this call.
            super.onStart(mDeviceAddress);
        }
    }

    public void stop() {
        onDestroy();
    }

    /**
     * Drops a null characteristic, an empty payload, and any data that arrives before
     * onDeviceConnected built the decoder or after onDestroy cleared it.
     */
    @Override
    public void onCharacteristicData(BluetoothGattCharacteristic characteristic, int status) {
        if (null == characteristic) {
            return;
        }
        byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }

        if (null == decoderAdapter) {
            return;
        }

        QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "收到秤数据:" + QNLogUtils.byte2hex(data));
        decoderAdapter.decode(characteristic, status);
    }

    @Override
    public void startMeasure() {
        if (null != measureManager) {
            measureManager.startMeasure();
        }
    }

    @Override
    public void setSyncFlag(boolean flag) {
        syncFlag = flag;
    }

    /**
     * The decoder receives this object as its callback. It is also registered with
     * DecoderAdapterManager so that other code can reach the current adapter.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        decoderAdapter = new WspDecoderAdapter(scale, user, this);

        commandSender = new WspCommandSender(bleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoderAdapter);
    }

    /**
     * On disconnect, measurements the decoder still holds are handed to onGetStoreData and then
     * cleared from the adapter, so a later disconnect does not deliver them a second time.
     */
    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        if (null != decoderAdapter) {
            List<ScaleMeasuredBean> storeData = decoderAdapter.getStoreData();
            if (!storeData.isEmpty()) {
                onGetStoreData(storeData);
                decoderAdapter.getStoreData().clear();
            }
        }
    }

    /**
     * Order on ready: time sync first, then the optional SN read and location, then either user
     * sync or the delayed WiFi path.
     */
    @Override
    public void onDeviceReady() {
        super.onDeviceReady();

        commandSender.syncTime(new Date());

        // SN is read only when the scale supports bow and also has isReadSN set.
        if (scale.isSupportBow() && scale.isReadSN()) {
            commandSender.readSN();
        }

        //定制秤bow下发经纬度
        if (null != scale && scale.isSupportBow()) {
            String latitude = scale.getLatitude();
            String longitude = scale.getLongitude();
            // Location is sent only when both strings are non-empty and both pass
            // WspUtils.isLatOrLong; note that longitude is passed before latitude. Malformed
            // values are only logged.
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                if (WspUtils.isLatOrLong(latitude) && WspUtils.isLatOrLong(longitude)) {
                    commandSender.sendLocation(longitude, latitude);
                } else {
                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "wsp秤bow定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
                }
            }
        }

        // Without WiFi info the user is synced immediately; with it, the work is posted 2000 ms
        // later, and user sync waits for onBowReady.
        if (null == wifiInfo) {
            syncUserData();
        } else {
            if (null != mHandler) {
                mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Checked again inside the delayed task because the device may
                                // have disconnected or been destroyed during the 2000 ms wait.
                                if (null != decoderAdapter) {
                                    List<UserInfo> pendingDeleteUsers = WspUserDeleteConfig.getInstance()
                                            .getDeleteUser();
                                    if (null != pendingDeleteUsers && !pendingDeleteUsers.isEmpty()) {
                                        // The pending entries are copied before the shared list is
                                        // cleared and the stored value set to null, so each
                                        // deletion goes out once and the command still gets the
                                        // users.
                                        ArrayList<UserInfo> deleteUserArray = new ArrayList<>();
                                        deleteUserArray.addAll(pendingDeleteUsers);
                                        pendingDeleteUsers.clear();
                                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                        commandSender.userDefinedDelete(deleteUserArray);
                                    }
                                    decoderAdapter.sendWIFIInfo(wifiInfo);
                                }
                            }
                        }, 2000L);
            }
        }
    }

    /**
     * User sync runs here only on the WiFi path. When wifiInfo is null, onDeviceReady has already
     * synced, so this condition stops a second sync.
     */
    @Override
    public void onBowReady() {
        if (null != wifiInfo && scale.isSupportBow()) {
            syncUserData();
        }
    }

    // 单位值8转换为3，其它单位原样返回
    private int convertUnit(int unit) {
        if (unit == 8) {
            return 3;
        } else {
            return unit;
        }
    }

    /**
     * Chooses the user command from the visitor flag, the index and the key (-1 means unknown),
     * then sends the unit from ScaleConfigManager. For example, a configured unit of 8 goes out as
     * 3, and a unit of 2 goes out as 2.
     */
    private void syncUserData() {
        if (null == this.user) {
            QNLogUtils.logAndWrite("wsp传入用户对象为空,不进行用户访问等操作");
            return;
        }
        // In visitor mode the fixed index and key are written into the user object itself, so
        // sendBowUserInfo and onUserSyncDone later see those values.
        if (this.user.isVisitorMode()) {
            //访客模式
            if (this.user.isNeedSyncUserInfo()) {
                this.user.setUserIndex(170);
                this.user.setUserKey(9999);
                commandSender.modifyUserInfo(WspUtils.transBleUserToUserInfo(this.user));
            } else {
                commandSender.visitUser(
                        170, 9999);
            }
            finishUserSync();
        } else {
            // With a known index but a key of -1, no visit or modify command is sent, but
            // finishUserSync still runs.
            if (this.user.getUserIndex() != -1) {
                if (this.user.getUserKey() != -1) {
                    if (this.user.isNeedSyncUserInfo()) {
                        commandSender.modifyUserInfo(WspUtils.transBleUserToUserInfo(this.user));
                    } else {
                        commandSender.visitUser(
                                this.user.getUserIndex(),
                                this.user.getUserKey());
                    }
                }
                finishUserSync();
            } else {
                // Known key with unknown index: pending custom deletions take priority over
                // registration. On non-bow scales, onUserDefinedDeleted sends the registration
                // once the deletion result returns. finishUserSync is not called on this path.
                if (this.user.getUserKey() != -1) {
                    //进行用户自定义删除
                    List<UserInfo> pendingDeleteUsers = WspUserDeleteConfig.getInstance()
                            .getDeleteUser();
                    if (null != pendingDeleteUsers && !pendingDeleteUsers.isEmpty()) {
                        ArrayList<UserInfo> deleteUserArray = new ArrayList<>();
                        deleteUserArray.addAll(pendingDeleteUsers);
                        pendingDeleteUsers.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.userDefinedDelete(deleteUserArray);
                    } else {
                        commandSender.registerUser(this.user.getUserKey());
                    }
                } else {
                    //用户index和用户key都是未知的话，需要进行批量删除
                    List<UserInfo> pendingDeleteUsers = WspUserDeleteConfig.getInstance()
                            .getDeleteUser();
                    // When both index and key are unknown, only pending deletions are sent;
                    // nothing is registered or visited.
                    if (null != pendingDeleteUsers && !pendingDeleteUsers.isEmpty()) {
                        ArrayList<UserInfo> deleteUserArray = new ArrayList<>();
                        deleteUserArray.addAll(pendingDeleteUsers);
                        pendingDeleteUsers.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.userDefinedDelete(deleteUserArray);
                    }
                }
            }
        }

        // Runs after every branch, but only if the user was not null and a scale config exists.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != scaleConfig) {
            sendUnit(convertUnit(scaleConfig.getScaleUnit()));
        }
    }

    /**
     * Shared tail of the visit and modify paths: bow user info first, then the body composition
     * feature read.
     */
    private void finishUserSync() {
        sendBowUserInfo();
        commandSender.readBodyCompositionFeature();
    }

    private void sendBowUserInfo() {
        if (null != scale && scale.isSupportBow()) {
            // The user id is sent only for an index above 0 with a non-null id; its length is
            // passed as the String's character count.
            if (this.user.getUserIndex() > 0 && null != this.user.getUserId()) {
                commandSender.sendUserId(
                        this.user.getUserIndex(), this.user.getUserId().length(), this.user.getUserId());
            }
            IndicateConfig indicateConfig = this.user.getIndicateConfig();
            if (null != indicateConfig) {
                commandSender.sendIndicateConfig(0,
                        indicateConfig);
            }
        }
    }

    /**
     * Teardown order: the decoder is cleared first so late data is dropped, the link is released
     * and disconnected only if connected, and the measure manager gets state 0 before it is
     * discarded. The instance is cleared last.
     */
    @Override
    public void onDestroy() {
        decoderAdapter = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);

        if (null != bleManager) {
            bleManager.release();
            if (mConnected) {
                bleManager.disconnect();
            }
        }
        mConnected = false;

        if (measureManager != null) {
            measureManager.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        measureManager = null;

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(commandReceiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    /**
     * State changes that arrive while not connected are ignored, which includes the time after
     * onDestroy clears mConnected.
     */
    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("ScaleWspBleServiceManager", "onMeasureStateChange--newState:" + newState);
        if (!mConnected) {
            return;
        }
        if (measureManager != null) {
            measureManager.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double resistance) {
        if (measureManager != null) {
            measureManager.onGetRealTimeWeight(weight, resistance);
        }
    }

    /**
     * When the scale has isDelayScreenOff set, a delay-screen-off command goes out on every
     * measurement before the data is passed on with the scale's isSupportWSPEight flag.
     */
    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (measureManager != null) {
            if (null != scale && scale.isDelayScreenOff()) {
                commandSender.delayScreenOff();
            }
            measureManager.onGetData(scaleMeasuredBean, scale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
        if (measureManager != null) {
            measureManager.onGetStoreData(storeData, scale.isSupportWSPEight());
        }
    }

    @Override
    public void onUserRegistered(UserRegisterResult userRegisterResult) {
        if (measureManager != null) {
            measureManager.onUserRegistered(userRegisterResult);
        }
    }

    @Override
    public void onUserVisited(UserVisitResult userVisitResult) {
        if (measureManager != null) {
            measureManager.onUserVisited(userVisitResult);
        }
    }

    /**
     * syncDone is always sent to the scale, but the measure manager hears of it only when the user
     * needed an info sync; it gets the current syncFlag.
     */
    @Override
    public void onUserSyncDone() {
        commandSender.syncDone();
        if (this.user.isNeedSyncUserInfo() && null != measureManager) {
            measureManager.onUserSyncDone(this.user.getUserId(),
                    this.user.getUserIndex(), syncFlag);
        }
    }

    @Override
    public void requestUserList() {
        commandSender.requestUserList();
    }

    /**
     * Passes the bytes to the command sender unchanged; this class does not check or frame them.
     */
    @Override
    public void sendRawBytes(byte[] data) {
        commandSender.sendRawBytes(data);
    }

    /**
     * Runs the whole user decision tree again, including the unit send at its end.
     */
    @Override
    public void resyncUser() {
        syncUserData();
    }

    public void sendUnit(int currentUnit) {
        commandSender.setUnit(currentUnit);
    }

    @Override
    public void onSyncFlagChanged(boolean syncFlag) {
        if (measureManager != null) {
            measureManager.onSyncFlagChanged(syncFlag);
        }
    }

    /**
     * Finishes the registration path that syncUserData began: after pending deletions complete on
     * a non-bow scale, the user is registered if their key is known.
     */
    @Override
    public void onUserDefinedDeleted(UserDefinedDeleteResult userDefinedDeleteResult) {
        if (measureManager != null) {
            measureManager.onUserDefinedDeleted(userDefinedDeleteResult);
        }
        //非bow秤自定义删除后继续发送用户注册指令
        if (null != scale && !scale.isSupportBow()) {
            if (this.user.getUserKey() != -1) {
                commandSender.registerUser(this.user.getUserKey());
            }
        }
    }

    /**
     * Visitor weights are passed on only while the current user is in visitor mode.
     */
    @Override
    public void onVisitorWeight(double weightKg) {
        if (this.user.isVisitorMode() && measureManager != null) {
            measureManager.onVisitorWeight(weightKg);
        }
    }

    /**
     * Hands the error code, along with the context, to CheckException.sendCheckException; nothing
     * is forwarded to the measure manager.
     */
    @Override
    public void onCheckError(int errorCode) {
        CheckException.sendCheckException(mContext, errorCode);
    }

    @Override
    public void onSettingsChanged(boolean success) {
        if (measureManager != null) {
            measureManager.onSettingsChanged(success);
        }
    }

    @Override
    public void onWifiMessage(String message) {
        if (measureManager != null) {
            measureManager.onWifiMessage(message);
        }
    }

    @Override
    public void onWeightResult(double weightKg, boolean isStable, double resistance) {
        if (measureManager != null) {
            measureManager.onWeightResult(weightKg, isStable, resistance);
        }
    }

    /**
     * Handles only "action_send_wsp_cmd". Each command type reads its own extra key, and commands
     * run only while connected with both a command sender and a decoder; in every other case the
     * request is logged and dropped.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_send_wsp_cmd":
                    // The default of 0 matches no case, so a broadcast without a type does
                    // nothing.
                    final int extraWspCmdType = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    if (mConnected && null != commandSender && null != decoderAdapter) {
                        switch (extraWspCmdType) {
                            case 800:
                                SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                                if (null != syncTime) {
                                    commandSender.syncTime(syncTime.getDate());
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "设置时间，但是传递的对象为空");
                                }
                                break;

                            case 813:
                                // Uses the list under "extra_type_user_list_delete" with
                                // deleteUsers; this key and command differ from the custom delete
                                // handled under 816.
                                ArrayList<UserInfo> userArrayList = intent
                                        .getParcelableArrayListExtra("extra_type_user_list_delete");
                                if (null != userArrayList && !userArrayList.isEmpty()) {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "删除多个用户，userArrayList="
                                            + userArrayList.toString());
                                    commandSender.deleteUsers(userArrayList);
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "删除多个用户，但是传递对象为空");
                                }
                                break;

                            case 817:
                                commandSender.delayScreenOff();
                                break;

                            case 814:
                                UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                                if (null != userInfo) {
                                    commandSender.modifyUserInfo(userInfo);
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "修改用户信息，但是传递对象为空");
                                }
                                break;

                            case 810:
                                commandSender.readBodyCompositionFeature();
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "读取人体成分特征值");
                                break;

                            case 809:
                                commandSender.readWeightFeature();
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "读取用户体重特征值");
                                break;

                            case 801:
                                // A missing extra yields -1 and is rejected. On success the key is
                                // also stored on the current user, so later syncs see it as known.
                                int userKey = intent.getIntExtra("extra_type_user_register", -1);
                                if (userKey != -1) {
                                    commandSender.registerUser(userKey);
                                    user.setUserKey(userKey);
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "注册用户，但是传递参数为空");
                                }
                                break;

                            case 802:
                                VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                                if (null != visitUser) {
                                    commandSender
                                            .visitUser(visitUser.getUserIndex(), visitUser.getKey());
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "访问用户，但是传递参数为空");
                                }
                                break;

                            case 815:
                                commandSender.reset();
                                break;

                            case 816:
                                // The custom delete list is read from
                                // "EXTRA_TYPE_USER_DEFINED_LIST_DELETE", a different key from the
                                // plain delete list under 813.
                                ArrayList<UserInfo> deleteUserArrayList = intent
                                        .getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                                if (null != deleteUserArrayList && !deleteUserArrayList.isEmpty()) {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义删除多个用户，deleteUserArrayList="
                                            + deleteUserArrayList.toString());
                                    commandSender.userDefinedDelete(deleteUserArrayList);
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义删除多个用户，但是传递对象为空");
                                }
                                break;
                            case 818:
                                // A weight of 0.0, which is also the default when the extra is
                                // missing, is rejected; the record is updated for the current
                                // user's index.
                                double weightKg = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0.0);
                                if (0.0 != weightKg) {
                                    commandSender.updateMeasureRecord(user.getUserIndex(), weightKg);
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义更新用户最新测量记录，但是传递体重为0");
                                }
                                break;

                            case 819:
                                int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
                                long other = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0L);
                                // Both values must be nonzero; if either one is missing it
                                // defaults to 0 and the command is only logged.
                                if (0 != version && 0L != other) {
                                    commandSender.startOta(version, other);
                                } else {
                                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义OTA升级命令参数错误，version="
                                            + version + ",other=" + other);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "发送双模秤交互命令，但是双模秤未连接");
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
