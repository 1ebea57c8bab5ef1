/*
 * Runs the whole scale-facing side of the app over Bluetooth LE. It checks an encrypted
 * configuration file, which can also be refreshed from a server, and the result sets the static
 * sdkInitialized flag that the connect, disconnect and most build methods check before they act.
 * It scans for devices, connects and disconnects them, and builds user, device and
 * protocol-handler objects. Each method reports through QNResultCallback and usually leaves its
 * outcome in the shared static lastStatus. Connecting starts a background service chosen by device
 * type. Scale data reaches the app through LocalBroadcastManager receivers, which setDataListener
 * must create before any connect call.
 */
package com.qn.device.out;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.config.ModeConverter;
import com.qn.device.config.QNConfigManager;
import com.qn.device.utils.AlgorithmMatcher;
import com.qn.device.utils.BaseAsyncTask;
import com.qn.device.utils.CoordinateUtils;
import com.qn.device.utils.DataFileUtils;
import com.qn.device.utils.DateChecker;
import com.qn.device.utils.FileDataDecoder;
import com.qn.device.utils.RegisterParamBuilder;
import com.qn.device.utils.ScanFilter;
import com.qn.device.utils.SdkConfigStore;
import com.qn.device.utils.TimestampStore;
import com.qn.device.utils.WeightFormatter;
import com.qn.device.filedata.FileData;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.receiver.BleEventReceiver;
import com.qn.device.receiver.BluetoothStateReceiver;
import com.qn.device.receiver.DeviceReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per process, created through InstanceHolder and bound to the application
 * context. Receivers and services therefore outlive any single Activity. The current device, user
 * and receivers are instance state, while lastStatus and sdkInitialized are static.
 */
public class QNBleApi implements QNUnit {
    /**
     * Scan id passed to both BleScanService.startScan overloads used by startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private Context appContext;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNUser currentUser;
    private QNBleDevice currentDevice;
    private DeviceReceiver discoveryReceiver;
    private BleEventReceiver connectionReceiver;
    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleDataReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Delays the end of a disconnect by 200 ms and is handed to each DeviceReceiver, so both run
     * on the looper of the thread that first built this instance.
     */
    private ContextHandler mainHandler;
    /**
     * Set just before an InitTask starts and read by the task's doInBackground. onPostExecute sets
     * it back to null, so it is only valid during one initSdk run.
     */
    private QNResultCallback initCallback;
    /**
     * Stores, per appId, the time of the last successful server fetch. requestInitData reads it to
     * skip requests made within 30 minutes of each other.
     */
    private TimestampStore localStore;
    private String appId;
    private String notifyTitle = "";
    private String notifyContent = "";
    private WSPWiFIInfo wifiInfo;

    /**
     * Filled from the config file's comma-separated package list in decodeFileData. An empty list
     * makes checkPackageAllowed accept any package name.
     */
    private List<String> allowedPackages = new ArrayList<>();
    /**
     * MACs that registerWiFiBleDevice treats as already registered. The list is handed to each
     * DeviceRegisterTask.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Starts as ERROR_NOT_INIT_SDK and is overwritten by most checks. stopBleDeviceDiscovery and
     * setNotificationInfo report it as they find it, so their result can carry the outcome of an
     * earlier call.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set only by verifyPackageName, after checkPackageAllowed has first cleared it. A failed
     * check therefore always leaves the SDK marked as uninitialized.
     */
    static boolean sdkInitialized;

    /**
     * Stores only the application context. The plain ContextHandler binds to the current thread's
     * looper. A fresh default QNConfig is installed here, and getConfig later returns that same
     * object for the caller to edit.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        mainHandler = new ContextHandler(context.getApplicationContext());
        localStore = TimestampStore.create(context.getApplicationContext());
        QNConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * The context counts only on the first call; later calls return the instance that already
     * exists.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 注册连接状态和系统蓝牙状态的receiver
     */
    private void registerConnectionReceivers() {
        // Connection events are in-process broadcasts, so they go through LocalBroadcastManager.
        // The adapter's ACTION_STATE_CHANGED is a system broadcast and needs the Context
        // registration below. A repeated initSdk keeps the receivers it already registered.
        if (connectionReceiver == null) {
            connectionReceiver = new BleEventReceiver();
            IntentFilter connectFilter = new IntentFilter();
            connectFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            connectFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            connectFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            connectFilter.addAction("com.dravanex.ble.DEVICE_READY");
            connectFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, connectFilter);
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            appContext.registerReceiver(bluetoothStateReceiver, filter);
        }

    }

    /**
     * 注册接收秤返回数据的receiver
     */
    private void registerDataReceivers() {
        // setDataListener assigns dataReceiver just before calling this. The connection-state
        // action is included so the data receiver also sees connect and disconnect events for its
        // device.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * 注册接收秤事件的receiver
     */
    private void registerScaleReceivers() {
        // Mirrors registerDataReceivers for scaleDataReceiver, covering user register, delete,
        // visit and sync events as well as location and SN reports. The connection-state action is
        // added here too.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleDataReceiver, intentFilter);
    }

    /**
     * 初始化SDK，通过第一份配置文件进行初始化
     *
     * @param appId     应用appId
     * @param fileUri   文件
     * @param callback  初始化异步回调
     */
    public void initSdk(@NonNull String appId, @NonNull String fileUri, @NonNull QNResultCallback callback) {
        // Checks run in a fixed order: callback, appId, path, BLE support. A null callback returns
        // silently and leaves lastStatus unchanged. The config file is parsed later by InitTask,
        // so the real init result comes through the callback after this method returns.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (fileUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // InitTask calls loadFirstDataFile with isLocal=false. The file is therefore treated as
        // fresh: its timestamp is not compared with the stored one, and a serverType of 0 starts a
        // server refresh.
        try {
            initCallback = callback;
            InitTask task = new InitTask(this);
            task.execute(new String[]{fileUri});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs after the task has started and also after the exception branch. The connection and
        // system Bluetooth receivers are therefore registered even when init later fails.
        registerConnectionReceivers();
    }

    /**
     * Reads the file and removes newlines and outer whitespace before decodeFileData. A missing
     * file or empty content gives ERROR_FIRST_DATA_FILE_URI. InitTask calls it with isLocal=false
     * for the caller's file. requestInitData calls it with isLocal=true for the locally cached
     * copy.
     */
    private void loadFirstDataFile(@NonNull String firstDataFileUriPath, final boolean isLocal, QNResultCallback callback) {
        if (!DataFileUtils.isFileAvailable(appContext, firstDataFileUriPath)) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFileUriPath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String firstDataString = DataFileUtils.readFile(appContext, firstDataFileUriPath);
        String decodeString = firstDataString.replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "initSdk--初始化文件读取数据:" + decodeString + "；isLocal：" + isLocal);
        if (decodeString == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (decodeString.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        decodeFileData(decodeString, isLocal, callback);
    }


    /**
     * 初始化SDK，通过第一份配置文件进行初始化
     *
     * @param appId     应用appId
     * @param fileUri   文件
     * @param callback  初始化异步回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI fileUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (fileUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException unless the URI is an absolute,
            // hierarchical file: URI. That lands in the catch below as ERROR_ILLEGAL_ARGUMENT.
            // Valid URIs become a path and follow the same InitTask route as the String overload.
            String uriPath = new File(fileUri).getAbsolutePath();
            initCallback = callback;
            InitTask task = new InitTask(this);
            task.execute(new String[]{uriPath});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();

    }


    /**
     * 初始化SDK，通过第一份配置文件进行初始化，不需要联网
     *
     * @param appId      应用appId
     * @param fileString 文件数据
     * @param callback   初始化异步回调
     */
    public void initSdk(String appId, String fileString, boolean isEncode, QNResultCallback callback) {
        // Unlike the other two overloads, this one runs entirely inside the call: no task, no file
        // read, no server request. The callback has its answer before the method returns. The file
        // content is decrypted and checked directly.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileString)) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        initCallback = callback;
        // Newlines are removed before decrypting, as loadFirstDataFile does before decodeFileData,
        // so the encrypted text must not depend on line breaks.
        String decodeString = EncryptUtils.decrypt(fileString.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "decodeFileData：" + decodeString);
        FileData fileData = FileDataDecoder.decode(decodeString);

        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "decodeFileData--解析出来的数据异常：" + decodeString);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }

        // appId is compared without regard to case. The package test below uses String.contains on
        // the raw comma list, so it matches substrings, while checkPackageAllowed later compares
        // whole entries.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Saving first provides the storedAppId that checkPackageAllowed compares against. This
        // overload does not rebuild allowedPackages, so checkPackageAllowed uses whatever list an
        // earlier decodeFileData left, and an empty list passes.
        SdkConfigStore.save(fileData);
        verifyPackageName(callback);
        registerConnectionReceivers();
    }


    /**
     * Decrypts the text and decodes it into FileData; a null result gives ERROR_INIT_FILE. It then
     * either trusts the stored config or validates and saves this one. It may also fetch a newer
     * copy from the server before reporting.
     */
    private void decodeFileData(String fileData, final boolean isLocal, final QNResultCallback callback) {
        boolean isNeedRequest;
        //解密配置文件数据
        String decodeString = EncryptUtils.decrypt(fileData);
        QNLogUtils.companyLog("QNBleApi-qnsdk-2.3.11", "decodeFileData：" + decodeString);
        FileData data = FileDataDecoder.decode(decodeString);
        if (data == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "decodeFileData--解析出来的数据异常：" + decodeString);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdk-2.3.11", "decodeFileData--fileData：" + data);
        // A cached file (isLocal) is set aside when the stored config is newer or belongs to
        // another appId, and the config already stored is verified instead. Example: stored
        // timestamp 200 and file timestamp 150 means the file is ignored. A fresh file
        // (isLocal=false) always goes on to the checks below and replaces the stored config.
        if (isLocal && (SdkConfigStore.storedTimeStamp > data.getUpdateTimeStamp() || !SdkConfigStore.storedAppId.equals(data.getAppId()))) {
            verifyPackageName(callback);
            return;
        } else {
            if (!appId.equalsIgnoreCase(data.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            SdkConfigStore.save(data);
            // Only a fresh file with serverType 0 asks the server. A cached file reloaded by
            // requestInitData comes back with isLocal=true, so the refresh cannot start another
            // request.
            isNeedRequest = data.getServerType() == 0 && !isLocal;
        }
        // The list is rebuilt each time control gets here. split(",") does not trim, so an entry
        // such as " b" must equal the package name exactly, leading space included, to pass.
        allowedPackages.clear();
        if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            allowedPackages.addAll(Arrays.asList(data.getPackageNameArray().split(",")));
        }
        // On this path verifyPackageName reports once, and requestInitData then reloads a file and
        // reports again. One initSdk call can therefore produce two callback results.
        if (isNeedRequest) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            requestInitData(appId, callback);
        } else { //本地
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Turns checkPackageAllowed's status into sdkInitialized and a callback. On success it also
     * installs a default ScanConfig so the first startScan has one. A null callback is tolerated.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkPackageAllowed(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (null != callback) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (null != callback) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Requests within 30 minutes (30*60*1000 = 1,800,000 ms) of the last successful fetch are
     * skipped in favor of the cached file. Example: a fetch 1,000,000 ms ago uses the cache; a
     * stored time of 0 (never fetched) requests. The response is encrypted and must decrypt to
     * JSON with a "code" field.
     */
    @SuppressLint("StaticFieldLeak")
    private void requestInitData(String appId, QNResultCallback callback) {
        long now = System.currentTimeMillis();
        long last = localStore.getLastTime(appId, 0);
        long halfHoursMills = 30 * 60 * 1000;
        if (now - last < halfHoursMills) {
            loadFirstDataFile(DataFileUtils.getLocalFilePath(appContext), true, callback);
            return;
        }
        try {
            String response = RegisterParamBuilder.buildRequest(appId);
            String result = EncryptUtils.decrypt(response);
            QNLogUtils.companyLog("QNBleApi-qnsdk-2.3.11", "请求结果:", result);
            JSONObject obj = new JSONObject(result);
            // "50000" is reported as ERROR_INVALIDATE_APP_ID with no fallback. "20001" is thrown
            // so the catch falls back to local data. Any other code stores the fetch time before
            // writing the raw encrypted response as the local file, so a failed write still holds
            // off requests for 30 minutes.
            if (obj.getString("code").equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (obj.getString("code").equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                localStore.putLastTime(appId, System.currentTimeMillis());
                if (!DataFileUtils.writeFile(appContext, response)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
            }
            loadFirstDataFile(DataFileUtils.getLocalFilePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "请求异常" + e.getLocalizedMessage());
            // On any failure the cached file is used if there is one. Otherwise the config already
            // saved from the caller's file is verified on its own.
            if (!DataFileUtils.hasLocalData(appContext)) {
                QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
                return;
            }
            loadFirstDataFile(DataFileUtils.getLocalFilePath(appContext), true, callback);
        }
    }

    /**
     * The flag is cleared first so that any failure leaves the SDK uninitialized. A null appId, or
     * one that differs from the stored id (compared with case), gives ERROR_INVALIDATE_APP_ID. An
     * empty allowedPackages list passes; otherwise an entry must equal the package name exactly.
     */
    private void checkPackageAllowed(String appId) {
        sdkInitialized = false;
        String storedAppId = SdkConfigStore.storedAppId;
        if (appId != null && appId.equals(storedAppId)) {
            if (allowedPackages.isEmpty()) {
                lastStatus = CheckStatus.OK;
                return;
            }
            String currentPackage = appContext.getPackageName();
            for (String s : allowedPackages) {
                if (s.equals(currentPackage)) {
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * 开始扫描蓝牙设备，结果通过{@link #setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener)}设置的监听返回
     *
     * @param callback 调用结果回调
     */
    @SuppressLint("MissingPermission")
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Checks run in order: callback, init, discovery listener, Bluetooth environment. A null
        // callback returns silently. Found devices are not returned here; they arrive through the
        // DeviceReceiver registered by setBleDeviceDiscoveryListener.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Both fields are tested because passing null to setBleDeviceDiscoveryListener drops the
        // receiver but keeps the old discoveryListener.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;

        }
        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // notCheckGPS both skips the location checks in checkBleEnvironment and picks the
        // startScan overload that takes the flag. The enhanced broadcast, when enabled, starts
        // before the scan. OK is reported once startScan returns.
        boolean disableLocation = false;
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (null != config) {
            disableLocation = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                startEnhancedBroadcast(config);
            }
        }

        if (disableLocation) {
            BleScanService.startScan(appContext, SCAN_ID, disableLocation);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Does nothing below API 21. Its advertising callbacks are empty, so success or failure of the
     * broadcast is never reported. The configured unit goes through ModeConverter.toFlag and then
     * UnitTransform.bleToBroadcast before it is advertised.
     */
    private void startEnhancedBroadcast(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "发送增强广播");
            AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            };
            QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(ModeConverter.toFlag(config.getUnit())));
        }
    }

    /**
     * Mirrors startEnhancedBroadcast, with the same API 21 guard. stopBleDeviceDiscovery calls it
     * whenever the config enables the enhanced broadcast.
     */
    private void stopEnhancedBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            };

            QNAdvertiseManager.getInstance(advertiseStatusCallback).stop(appContext);
        }
    }

    /**
     * Reports its own failure through the callback and returns false, so callers only return.
     * Location services being switched off is only logged and still returns true. Location
     * permission is required unless the config sets notCheckGPS.
     */
    @SuppressLint("MissingPermission")
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "checkBle--没有开启蓝牙");
            return false;
        }
        boolean disableLocation = false;
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (null != config) {
            disableLocation = config.isNotCheckGPS();
        }
        if (!disableLocation) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }


        return true;
    }

    /**
     * 设置蓝牙扫描设备监听{@link QNBleDeviceDiscoveryListener}
     *
     * @param listener 扫描结果监听
     */
    @SuppressLint("MissingPermission")
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Null stops the scan, unregisters the receiver and sets it to null. Any exception from
        // unregistering is swallowed. discoveryListener keeps its old value, but the null receiver
        // alone makes startBleDeviceDiscovery fail.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before its replacement is registered, so scan events
        // are not delivered twice.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        discoveryListener = listener;

        discoveryReceiver = new DeviceReceiver(listener, mainHandler, appContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, filter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 停止蓝牙设备扫描
     */
    @SuppressLint("MissingPermission")
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // The enhanced broadcast is stopped whenever the config enables it, even if the scan is
        // not. With a current device set by a connect or buildProtocolHandler, the scan is not
        // stopped here. Only types 120, 121, 123 and 124 with a listener get onStopScan and a
        // callback; other types get no callback.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (null != config && config.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }

        if (currentDevice != null) {
            if (null != discoveryListener && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 ||
                    currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (null != callback) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }

            return;
        }
        // With no current device the scan is stopped through the receiver. lastStatus is reported
        // as it stands, not reset to OK. A null callback still stops the scan.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 连接体脂秤设备，返回真实体脂测量结果通过{@link QNScaleDataListener} 设置回调返回
     *
     * @param device   设备对象
     * @param qnUser   当前测量用户，为null时构建默认用户，用于匹配算法
     * @param callback 连接结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--qnUser==null,构建默认user");
            Calendar birthday = Calendar.getInstance();
            birthday.add(Calendar.YEAR, -30);
            qnUser = new QNUser().create("123456789", 170, "male", birthday.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "构建用户:" + qnUser);
        }
        // Both receivers come from setDataListener, so it must be called before connecting;
        // otherwise ERROR_MISS_DATA_LISTENER.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }
        if (scaleDataReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }
        if (!checkBleEnvironment(callback)) {

            return;
        }

        // toBleUser returns null when the gender cannot be mapped. buildUser already rejects
        // anything but "male" or "female", so this mainly catches QNUser objects built some other
        // way.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }

        // Current state and receivers are updated before the algorithm check below. If that check
        // fails, they still point at this device and user.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.addDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.addDevice(device);
            scaleDataReceiver.setUser(qnUser);
        }
        // The configured unit (0 when no config) is converted and stored in the global
        // ScaleConfigManager, where the services read it, before any service starts.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        int flag = ModeConverter.toFlag(null == config ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(flag);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();

        // -1 means the shape and goal cannot be combined and is rejected. 0 or 10 is replaced by
        // the device's own default algorithm. Example: a match result of 10 becomes
        // device.getDefaultAlgorithm(). Any other value is used as is.
        int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--匹配算法失败:" + lastStatus.getMsg());

            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--秤类型:" + device.getDeviceType());
        // Category mapping: type 120 with the new broadcast format → 121, type 120 → 120, other
        // broadcast devices (122, 124) → their type, WiFi-capable → 130, else 100. Type 140 overwrites
        // it with 131 below.
        if (device.getDeviceType() == 120 && device.isNewBroadcast()) {
            bleScale.setScaleCategory(121);
        } else if (device.getDeviceType() == 120) {
            bleScale.setScaleCategory(120);
        } else if (device.isBroadcast()) {
            bleScale.setScaleCategory(device.getDeviceType());
        } else {
            if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }
        // Type 120 and broadcast devices use ScaleBroadcastService. setDuration(0) changes the
        // shared QNConfig, so the zero duration stays for later calls too.
        if (device.getDeviceType() == 120 || device.isBroadcast()) {
            boolean disableLocation = false;
            if (null != config) {
                disableLocation = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(config);
                }
                config.setDuration(0);
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, disableLocation);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);
            bleUser.setAlgorithm(AlgorithmMatcher.match(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isLefuDevice()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Type 160 uses HeightScaleBleService; every other device uses ScaleBleService. OK
            // only means the service was started, and connection progress arrives later through
            // the receivers.
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--开启身高一体机连接服务");
        } else {
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--开启蓝牙体脂秤连接服务");
        }


        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp体脂秤设备，返回真实体脂测量结果通过{@link QNScaleDataListener} 设置回调返回
     *
     * @param device    设备对象
     * @param wspConfig wsp连接配置
     * @param callback  连接结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        // All checks here run before any state changes: callback, init, device, config, type 140,
        // flag combination, listeners, environment. A null callback returns silently.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (wspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // 同时设置为true
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            // Reached when neither visitor is set and both change and regist are true. This
            // rejection, like the type check above it, reports its code directly and leaves
            // lastStatus unchanged.
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleDataReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.11", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }
        if (!checkBleEnvironment(callback)) {
                return;
        }
        QNUser qnUser = wspConfig.getCurUser();
        BleUser bleUser;
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.setBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser);
        }
        // For devices with isSupportBow, valid coordinates are converted and written back into the
        // caller's wspConfig. An invalid coordinate rejects the call. If either value is missing
        // the call continues, and the values as given reach bleScale below.
        if (device.isSupportBow()){
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)){
                if (CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude)){
                    // 经纬度转换成秤想要的格式
                    wspConfig.setLongitude(CoordinateUtils.convert(longitude));
                    wspConfig.setLatitude(CoordinateUtils.convert(latitude));
                }else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }
        // State is set before the algorithm, user and Wi-Fi checks below. A later rejection leaves
        // currentDevice, the receivers and any delete list already updated.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.addDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.addDevice(device);
            scaleDataReceiver.setUser(qnUser);
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();
        int flag = ModeConverter.toFlag(null == config ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(flag);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(wspConfig.getLongitude());
        bleScale.setLatitude(wspConfig.getLatitude());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setSupportWSPEight(device.isSupportEightElectrodes());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(131);
        // The WSP algorithm comes from AlgorithmMatcher.match over athlete type and the base
        // algorithm. It can differ from the one set on bleScale, which is why both are logged.
        bleUser.setAlgorithm(AlgorithmMatcher.match(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11",
                "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        // Each index is wrapped in a VisitUser and stored in the global WspUserDeleteConfig. With
        // an empty list nothing is set, so a list from an earlier call stays in place.
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> users = new ArrayList<>();
            for (Integer index : wspConfig.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                users.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }

        if (null != wspConfig.getCurUser()) {
            // With a real user there are three cases. Visitor turns on visitor mode and sync.
            // Regist clears the index and requires a secret from 1 to 9999 (0 and 10000 are
            // rejected). Otherwise, when not in visitor mode, the index must be 1 to 8 and sync is
            // on only with isChange. Failures report codes without changing lastStatus.
            if (wspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else {
                if (wspConfig.isRegist()) {//普通注册用户
                    bleUser.setUserIndex(-1);
                    // 校验secret
                    if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                        callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                        return;
                    }
                } else if (!bleUser.isVisitorMode()) {//非游客用户
                    // 校验用户index
                    if (wspConfig.getCurUser().getIndex()< 1 || wspConfig.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                        callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(),CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }
                    if (wspConfig.isChange()){//使用app端变更用户，需要同步用户信息
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }

            }
        }

        // 校验wifi信息
        if (null != wspConfig.getWifiConfig()) {
            // With a Wi-Fi config, SSID, data URL, OTA URL and encryption key must all be
            // non-empty, and the key must be exactly 16 characters ("abc", length 3, fails). The
            // password is not checked.
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }else if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The built info is also kept in the wifiInfo field. Without a Wi-Fi config the scale
            // gets null, and the field keeps its old value.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getDataUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-设置的WiFi信息为：" + wspConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        }else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectWspDevice-配网信息为空");
        }
        // OK only means the WSP service was started. Measurement, registration and sync results
        // arrive later through the receivers.
        ScaleWspBleService.start(appContext, bleScale, bleUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 断开连接体脂秤设备
     *
     * @param device   设备对象
     * @param callback 断开结果回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Checks callback, init and device in that order, then hands the device's MAC to
        // disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }


    /**
     * With no current device this reports OK immediately. The MAC must equal the current device's
     * exactly, case included. Type 120 stops the broadcast service, 140 the WSP service, 160 the
     * height service; any other type stops both ScaleBleService and ScaleBroadcastService, which
     * also covers other broadcast types connectDevice sent there.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        if (currentDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!mac.equals(currentDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }
        if (currentDevice.getDeviceType() == 120) {
            ScaleBroadcastService.stop(appContext);
        } else if (currentDevice.getDeviceType() == 140) {
            ScaleWspBleService.stop(appContext);
        } else if (currentDevice.getDeviceType() == 160) {
            HeightScaleBleService.stop(appContext);
        } else {
            ScaleBleService.stop(appContext);
            ScaleBroadcastService.stop(appContext);
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice方法调用");

        // Completion waits 200 ms on mainHandler. currentDevice is cleared only then, so in that
        // window it is still set and stopBleDeviceDiscovery still takes its early-return branch.
        mainHandler.postDelayed(new Runnable() {@Override
            public void run() {
                currentDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }


    /**
     * 断开连接体脂秤设备
     *
     * @param mac      设备mac地址
     * @param callback 断开结果回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // An empty or null MAC is rejected here; otherwise it goes to the same disconnectByMac
        // path as the device overload.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }


    /**
     * 设置蓝牙连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Bad input only logs, because there is no callback. connectionReceiver exists only after
        // an initSdk call got far enough to register it. Re-adding currentDevice lets the listener
        // follow a device that was connected before it was set.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleConnectionChangeListener--设置连接状态监听");
        if (null != connectionReceiver) {
            connectionReceiver.setConnectionListener(listener);
            connectionReceiver.addDevice(currentDevice);
        }
    }

    @SuppressLint("MissingPermission")
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }

            return;
        }
        // Unsupported or unauthorized states go straight to the listener instead of through a
        // receiver, and no receiver is created in those cases.
        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }

            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // Passing null unregisters the system Bluetooth receiver and drops it. initSdk or
                // the next listener creates it again.
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }

        // The receiver left by initSdk is reused when present; otherwise a new one is registered.
        // Each call replaces the listener.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setStateListener(listener);
    }

    /**
     * 设置蓝牙的数据通知监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Must run before connectDevice, connectWspDevice or buildProtocolHandler, since each of
        // them rejects when either receiver is missing.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Any call removes both data receivers first. With null, later connect or handler builds
        // then fail with ERROR_MISS_DATA_LISTENER.
        if (null != dataReceiver) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (null != scaleDataReceiver) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
            scaleDataReceiver = null;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setDataListener--listener==null");
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "setDataListener--设置蓝牙数据监听");
        // Both receivers start with currentDevice and currentUser as they are now, possibly null.
        // The connect methods later update them with addDevice and setUser.
        dataReceiver = new DataEventReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();
        QNLogUtils.log("QNBleApi-qnsdk-2.3.11", "setDataListener--设置秤事件监听");
        scaleDataReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }


    /**
     * Returns the live QNConfig from QNConfigManager, so changes apply to later scans and
     * connects. The fallback object is not installed, so changes to it are lost.
     */
    public QNConfig getConfig() {
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (null == config) {
            config = new QNConfig();
        }
        return config;
    }


    /**
     * 体重测量单位根据传入单位进行格式化
     *
     * @param weight     体重
     * @param targetUnit 目标单位
     * @return 格式化后的体重
     */

    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // The target unit goes through ModeConverter.toFlag, the same mapping connect uses for the
        // scale unit, before WeightFormatter formats it.
        return WeightFormatter.format(weight, ModeConverter.toFlag(targetUnit));
    }


    /**
     * These overloads fill in the missing values before the full buildUser: athleteType 0, no
     * shape or goal, clothes weight 0, index and secret 0, no indicate config.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 构建测量用户对象
     *
     * @param height     cm 为单位
     * @param gender     "male"或"female"
     * @param callback   构建结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * 构建测量用户对象
     *
     * @param height        cm 为单位
     * @param gender        "male"或"female"
     * @param clothesWeight 衣服测量重量
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay,athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType,@NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay,athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }


    /**
     * 构建测量用户对象
     *
     * @param height        cm 为单位
     * @param gender        "male"或"female"
     * @param athleteType   0或1
     * @param clothesWeight 衣服测量重量
     * @param wifiUserIndex Wi-Fi 用户序号 1-8号用户
     * @param visitorUserSecret 游客短序 range：1~9999
     * @param callback      构建结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int wifiUserIndex, int visitorUserSecret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Each failure sets lastStatus, reports it and returns null. Success reports OK through
        // the callback without storing it in lastStatus.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if ((gender == null) || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative result from DateChecker.compareWithNow is rejected with ERROR_USER_BIRTHDAY.
        if (DateChecker.compareWithNow(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--设置birthDay异常;birthDay:" + DateChecker.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;

        }

        // The same shape and goal check that the connect methods repeat, done here so a bad
        // combination fails before a user exists.
        int algorithm = AlgorithmMatcher.match(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only negative values are refused here, so 0 passes. The ranges 1–8 for index and 1–9999
        // for secret are enforced later in connectWspDevice.
        if (wifiUserIndex <0){
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--index:" + wifiUserIndex);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (visitorUserSecret < 0){
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildUser--secret:" + visitorUserSecret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser().create(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, wifiUserIndex, visitorUserSecret, indicateConfig);
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "构建用户:" + user);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return user;
    }

    /**
     * 根据扫描到的系统蓝牙设备和广播数据构建设备对象
     *
     * @param bluetoothDevice 安卓系统蓝牙设备信息
     * @param rssi            扫描到的强度
     * @param scanRecord      扫描到的广播数据
     * @param callback        构建结果回调
     */
    public QNBleDevice buildDevice(@NonNull final BluetoothDevice bluetoothDevice, int rssi, @NonNull final byte[] scanRecord, @NonNull QNResultCallback callback) {
        // parseAdvertisement returns null for unusable data, which is reported as
        // ERROR_ILLEGAL_ARGUMENT. On success the device is returned without any callback call.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice().parseAdvertisement(bluetoothDevice, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * 根据modelId和mac构建设备对象
     * @param modelId modelId
     * @param mac mac 地址
     * @return Device
     */
    public QNBleDevice buildFlutterDevice (String modelId, String mac) {
        // Builds a device from model id and MAC with no init check. generateScaleData uses the
        // same call with a null MAC.
        return new QNBleDevice().fromIds(modelId, mac);
    }

    /**
     * 构建广播秤对象
     */

    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull final BluetoothDevice bluetoothDevice, int rssi, @NonNull final byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Parses the raw advertisement into a ScanResult. isQNScale and ScanFilter.matches must
        // both pass, and only scale types 120 and 121 are accepted.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(bluetoothDevice, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScanFilter.matches(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }

        if (scaleType != 121 && scaleType != 120) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }
        QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
        broadcastDevice.buildData(appContext, result);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return broadcastDevice;

    }

    /**
     * 构建厨房秤对象
     */

    public QNBleKitchenDevice buildKitchenDevice(@NonNull final BluetoothDevice bluetoothDevice, int rssi, @NonNull final byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Same parsing and filters as buildBroadcastDevice, but only scale type 123 is accepted.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(bluetoothDevice, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScanFilter.matches(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }
        if (scaleType == 123) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(result);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }


    }

    /**
     * 注册一个新的wifi体脂秤设备
     */

    public void registerWiFiBleDevice(@NonNull final QNBleDevice bleDevice, @NonNull QNResultCallback callback) {
        // Type 140 is rejected, and only type 100 devices that report Wi-Fi support go on. A MAC
        // already in registeredMacs is answered with OK and no request. Otherwise appId, MAC and
        // model id go to DeviceRegisterTask.
        if (bleDevice.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (bleDevice.getDeviceType() == 100 && bleDevice.isSupportWifi()) { //双模秤
            if (registeredMacs.size() > 0 && registeredMacs.contains(bleDevice.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                DeviceRegisterTask task = new DeviceRegisterTask(this, callback, registeredMacs);
                task.execute(new String[]{appId, bleDevice.getMac(), bleDevice.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }


    /**
     * 连接一个双模体脂秤设备来设置wifi数据，wsp双模秤使用{@link QNBleApi#connectWspDevice(QNBleDevice, QNWspConfig, QNResultCallback)}
     */
    public void connectDeviceSetWiFi(final QNBleDevice bleDevice, final QNUser user, final QNWiFiConfig wifiConfig, final QNResultCallback callback) {
        // The Wi-Fi config is stored on connectionReceiver before connectDevice runs its own
        // checks, so it stays there even when connectDevice rejects the call.
        if (bleDevice.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (!bleDevice.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }
        connectionReceiver.setWifiConfig(wifiConfig);
        connectDevice(bleDevice, user, callback);

    }

    /**
     * 设置日志监听，将SDK日志转发给监听者
     */
    public void setLogListener(final QNLogListener listener) {
        // A wrapper is always installed, even for a null listener, which then drops every log
        // line. maxFileSave returns 1 to the log manager.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String s) {
                if (null != listener) {
                    listener.onLog(s);
                }
            }
        });
    }

    /**
     * 构建秤协议处理对象
     *
     * @param bleDevice 对应的蓝牙设备
     * @param user      对应的用户
     * @param delegate  协议处理结果的回调
     * @param callback  构建过程回调
     * @return 对应的秤协议处理者
     */
    public QNBleProtocolHandler buildProtocolHandler(final QNBleDevice bleDevice, final QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Runs the same checks and setup as connectDevice, except the Bluetooth environment check.
        // It starts no service and does not register the device with connectionReceiver. The
        // returned handler carries the scale, user and delegate and drives the protocol itself.
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());


            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());


            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }

        // As in connectDevice, state is updated before the algorithm check, so a -1 rejection
        // leaves it pointing at this device and user.
        currentDevice = bleDevice;
        currentUser = user;

        if (dataReceiver != null) {
            dataReceiver.addDevice(bleDevice);
            dataReceiver.setUser(user);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.addDevice(bleDevice);
            scaleDataReceiver.setUser(user);
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();
        int flag = ModeConverter.toFlag(null == config ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(flag);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();

        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());


            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());

            return null;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = bleDevice.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(bleDevice.getMac());

        // The category here is only 130 or 100. The broadcast, WSP and type-160 mappings in
        // connectDevice do not apply to protocol handlers.
        if (bleDevice.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(bleDevice.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, bleDevice, delegate, appContext);
    }

    /**
     * 设置通知栏标题和内容
     */

    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setNotificationInfo--callback==null");
            return;
        }
        // When not initialized, this reports lastStatus as it stands, which can be an init error
        // or an earlier result, not necessarily ERROR_NOT_INIT_SDK.
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "setNotificationInfo--" + lastStatus.getMsg());

            return;
        }
        // Title and content are only stored in fields here.
        this.notifyTitle = title;
        this.notifyContent = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 生成体脂数据
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int resistance500, int heartRate, String ecgJson, Date measureDate) {

        // Accepts the given values only if they match those inside the encrypted ecgJson. Any
        // mismatch, decryption failure or missing JSON field returns null. If all match, the
        // resistances are derived and a QNScaleStoreData builds the result.
        QNScaleStoreData storeData = new QNScaleStoreData();
        String dataJson = EncryptUtils.decrypt(ecgJson);
        QNLogUtils.error("dataJson=",dataJson);
        if (null == dataJson) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            // Each field read with getX throws JSONException when missing, which returns null. The
            // unboxed weight must equal the argument exactly: 60.0 matches 60.00 but not 60.05.
            JSONObject object = new JSONObject(dataJson);
            String hModelId = object.getString("model_id");
            Double hWeight = object.getDouble("weight");
            Object hMeasureTime = object.get("measure_time");
            int hResistance50 = object.getInt("resistance_50");
            int hResistance500 = object.getInt("resistance_500");
            int hHeartRate = object.getInt("heart_rate");
            //比较体重是否相等
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String measureTime = "";
            // The format follows the stored value's type. A string is compared with measureDate
            // written as yyyy-MM-dd HH:mm:ss in the default time zone. Otherwise whole seconds are
            // used: getTime() 1,234,567,890 ms gives "1234567".
            if (hMeasureTime instanceof String) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = dateFormat.format(measureDate);
            } else {
                measureTime = String.valueOf(measureDate.getTime() / 1000);
            }
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(measureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "上传时间不一致,measureTime=" + measureTime + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a difference above 0.5 means any difference at all; the
            // resistances must match exactly.
            if (Math.abs(resistance - hResistance50) > 0.5 || Math.abs(resistance500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.11", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice device = new QNBleDevice().fromIds(modelId, null);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // Both values are rounded half-up to whole numbers. Example: resistance 500 and
        // resistance500 450 give 450*3 − 500*1.5 = 600 for resistance50, and 500*1.5 − 450 = 300
        // for resistance500.
        storeData.setResistance50(new BigDecimal(String.valueOf(resistance500 * 3 - resistance * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf(resistance * 1.5 - resistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setDevice(device);
        return storeData.generateScaleData();
    }

    /**
     * 获取当前系统蓝牙状态
     * @return {@link QNBLEState}的ordinal
     */
    public int getCurSystemBleState() {
        // Returns a QNBLEState ordinal. Adapter states other than on or off, such as turning on or
        // off, map to Unknown.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        int adapterState = BleUtils.getBluetoothAdapter(appContext).getState();
        if (adapterState == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (adapterState == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * The first context passed to getInstance wins; later calls only return the existing instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance = null;

        private static void createInstance(Context appContext) {
            if (instance == null) {
                instance = new QNBleApi(appContext);
            }
        }
    }

    /**
     * Holds the context through a WeakReference, so a posted message cannot keep it alive.
     * Runnables posted through it run on the looper it was created on.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }

    /**
     * Runs loadFirstDataFile for initSdk with the path passed to execute. The whole decode, verify
     * and refresh chain, including its callbacks, runs inside doInBackground.
     */
    private static class InitTask extends BaseAsyncTask<String, Integer, Void, QNBleApi> {
        public InitTask(QNBleApi ref) {
            super(ref);
        }

        @Override
        protected void onPreExecute(QNBleApi qnBleApi) {

        }

        @Override
        protected Void doInBackground(QNBleApi qnBleApi, String... strings) {
            // With an empty path or no callback this only logs, and the initSdk caller never gets
            // a result.
            String filePath = strings[0];
            if (!TextUtils.isEmpty(filePath) && qnBleApi.initCallback != null) {
                qnBleApi.loadFirstDataFile(strings[0], false, qnBleApi.initCallback);
                return null;
            }
            QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi qnBleApi, Void aVoid) {
            // Clears the stored callback once the work is done so the next initSdk starts fresh.
            qnBleApi.initCallback = null;
        }
    }
}
