/*
 * Runs one measurement session with a broadcast-only scale. It starts a BLE scan under the
 * "BROADCAST_SCAN_ID" tag and listens for local scan broadcasts. Each advertisement from the
 * chosen scale's MAC goes to a decoder picked by scale category, and the decoder's callbacks are
 * relayed to a MeasurePresenter. A 5-second main-thread timeout is rearmed on every non-empty
 * matching advertisement, so the session ends once the scale stops advertising. startMeasure must
 * set a scale with a MAC before advertisements arrive, otherwise the receiver ends the session.
 * release unregisters the receiver, stops the scan, drops decoder and presenter and clears the
 * singleton, so the next getInstance builds and registers a fresh object.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.broadcastqs1.BroadcastCategory122Decoder;
import com.dravanex.scale.decoder.broadcastqs1.BroadcastQS1Decoder;
import com.dravanex.scale.decoder.broadcastqs1.BroadcastScaleDecoder;
import com.dravanex.scale.decoder.broadcastqs1.PairingListener;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class BroadcastScaleMeasurer implements MeasureCallback, PairingListener {

    private static final String logTag = BroadcastScaleMeasurer.class.getSimpleName();
    /**
     * Singleton slot cleared by release, so a later getInstance creates a new instance with its
     * own receiver registration.
     */
    private static BroadcastScaleMeasurer instance;
    /**
     * Set by onStartMeasure and cleared by release. While false, decoder callbacks other than
     * state 5 are not forwarded to the presenter.
     */
    private boolean measuring;
    /**
     * 测量设备的mac地址
     */
    private String mac;

    private BleScale scale;

    private BleUser user;

    /**
     * 测量的结果需要回调给上层
     */
    private MeasurePresenter presenter;

    private BaseDecoder decoder;
    private Context context;
    private Handler handler;

    /**
     * 测量超时
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            release();
        }
    };

    /**
     * Only logs the outcome of the advertise call made in sendEnhancedAdvertise.
     */
    private AdvertiseStatusCallback advertiseCallback = new AdvertiseStatusCallback() {
        @Override
        public void onStartSuccess() {
            QNLogUtils.logAndWrite(logTag, "stopAdvertise:onStartSuccess");
        }

        @Override
        public void onStartFailure() {
            QNLogUtils.logAndWrite(logTag, "stopAdvertise:onStartFailure");
        }
    };

    /**
     * Delivered on the main thread through LocalBroadcastManager and handles the four scan actions
     * registered in the constructor.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_device_appear":
                    // 说明正在测量
                    ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");

                    if (scanResult == null){
                        return;
                    }

                    // Advertisements from any other MAC are ignored. With no scale or an empty MAC
                    // nothing can be matched, so a check exception with code 1212 is sent and the
                    // session is released.
                    if (null != scale && !TextUtils.isEmpty(scale.getMac())) {
                        if (!scanResult.getMac().equals(scale.getMac())) {
                            return;
                        }
                    } else {
                        QNLogUtils.logAndWrite(logTag, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        release();
                        return;
                    }

                    byte[] broadcastData = scanResult.getScanRecord().getBytes();

                    // Empty advertisements neither reset the timeout nor reach the decoder.
                    if (broadcastData != null && broadcastData.length > 0) {
                        // Removing before reposting keeps a single timeout pending. For example,
                        // advertisements at 0 s and 3 s leave one timeout due at 8 s.
                        handler.removeCallbacks(timeoutTask);
                        handler.postDelayed(timeoutTask, 5000);
                        if (null != decoder) {
                            decoder.decodeData(null, broadcastData);
                        }
                        // For category 124 the decoder itself calls onStartMeasure. For every
                        // other category the first advertisement starts measuring.
                        if (scale != null && scale.getScaleCategory() != 124) {
                            onStartMeasure();
                        }
                    }
                    break;
                case "action_scan_fail":
                    // 扫描失败
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    // Zero is the default when the extra is missing, and it is ignored.
                    if (failType == 0) return;
                    reportError("扫描广播秤失败", failType);
                    break;
                case "action_start_scan":
                    String scanId = intent.getStringExtra("extra_scan_id");
                    // Other scans share these actions, so only this class's scan tag is handled.
                    if (scanId == null || !scanId.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    handler.postDelayed(timeoutTask, 5000);
                    break;
                case "action_stop_scan":
                    String scanIdStop = intent.getStringExtra("extra_scan_id");
                    if (scanIdStop == null || !scanIdStop.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // A stop that arrives before any advertisement started measuring leaves the
                    // session in place.
                    if (!measuring) {
                        return;
                    }
                    onStopMeasure();
                    break;
            }
        }
    };

    private BroadcastScaleMeasurer() {

    }

    private BroadcastScaleMeasurer(Context context) {
        this.context = context;
        // Bound to the main looper, so the timeout runs on the same thread as the receiver.
        handler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        // 监听扫描相关的广播
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    /**
     * Not synchronized. The context from the first call is kept until release clears the instance,
     * and later contexts are ignored.
     */
    public static BroadcastScaleMeasurer getInstance(Context context) {
        if (null == instance) {
            instance = new BroadcastScaleMeasurer(context);
        }
        return instance;
    }

    /**
     * 开始测量的启动方法
     */
    public void startMeasure(BleScale scale, BleUser user, boolean isGattOn) {
        //将用户和秤赋值全局
        this.user = user;
        this.scale = scale;
        // The scale must be non-null. Its MAC is used both as the presenter's address and to match
        // advertisements.
        this.mac = scale.getMac();
        // isGattOn is passed to the scan service unchanged.
        BleScanService.startScan(context, "BROADCAST_SCAN_ID", isGattOn);
        if (presenter == null) {
            presenter = new MeasurePresenter(mac, context);
        } else {
            presenter.setDeviceAddress(mac);
        }

        // An existing decoder keeps its type and only receives the new scale and user. A category
        // other than 120, 121, 122 or 124 leaves the decoder null, and advertisements then go
        // undecoded.
        if (decoder == null) {
            if (scale.getScaleCategory() == 121 ||
                    scale.getScaleCategory() == 120) {
                decoder = new BroadcastScaleDecoder(context, scale, user, this);
            } else if (scale.getScaleCategory() == 122) {
                decoder = new BroadcastCategory122Decoder(context, scale, user, this);
            } else if (scale.getScaleCategory() == 124) {
                // The QS1 decoder also gets this object as its PairingListener.
                decoder = new BroadcastQS1Decoder(context, scale, user, this, this);
            }

        } else {
            decoder.setScale(scale);
            decoder.setUser(user);
        }
    }

    public void stopMeasure() {
        release();
    }

    /**
     * Stops only the scan started under this class's tag.
     */
    private void stopScan() {
        BleScanService.stopScan(context, "BROADCAST_SCAN_ID");
    }

    /**
     * 退出之前释放资源
     */
    private void release() {
        // Cleared first, so callbacks that arrive during teardown fail the measuring checks.
        measuring = false;
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            // Any failure to unregister is printed and teardown continues.
            e.printStackTrace();
        }
        // 停止扫描
        stopScan();
        handler.removeCallbacks(timeoutTask);
        if (presenter != null) {
            // State 0 reaches the presenter here, before the presenter is dropped below.
            presenter.onMeasureStateChange(0);
        }

        if (decoder != null) {
            // On API 21 and later, the 120/121 and QS1 decoders are followed by
            // sendEnhancedAdvertise, and the QS1 decoder is released first. Category 122 decoders
            // only log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 停止广播
                if (decoder instanceof BroadcastScaleDecoder) {
                    decoder = null;
                    sendEnhancedAdvertise();
                } else if (decoder instanceof BroadcastQS1Decoder) {
                    ((BroadcastQS1Decoder) decoder).release();
                    decoder = null;
                    sendEnhancedAdvertise();
                } else {
                    QNLogUtils.logAndWrite(logTag, "不是需要停止广播的广播秤");
                }
            }
            // Leaves the decoder null on every path, including below API 21.
            decoder = null;
        } else {
            QNLogUtils.logAndWrite(logTag, "mDecoder为null");
        }

        QNLogUtils.logAndWrite(logTag, "广播秤测量服务结束");
        if (presenter != null) {
            presenter = null;
        }
        // After this, the object is no longer registered or reachable, and any further session
        // goes through a new getInstance.
        instance = null;
    }

    /**
     * 发送增强型广播
     */
    private boolean sendEnhancedAdvertise() {
        // Starts an advertisement and stops it immediately. The returned value is the stop result,
        // not the advertise result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isAdvertising = QNAdvertiseManager.getInstance(advertiseCallback)
                    .advertise(context, "00:00:00:00:00:00", "0000", 1);
            QNLogUtils.logAndWrite(logTag, "发送增强型广播:" + isAdvertising);


            boolean isStop = QNAdvertiseManager.getInstance(advertiseCallback).stop(context);
            QNLogUtils.logAndWrite(logTag, "stopAdvertise:" + isStop);
            return isStop;
        }
        return false;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // State 5 is forwarded even before measuring has started. Every other state is forwarded
        // only while measuring.
        if (newState == 5) {
            if (presenter != null) {
                presenter.onMeasureStateChange(newState);
            }
        } else {
            if (!measuring) {
                return;
            }
            if (presenter != null) {
                presenter.onMeasureStateChange(newState);
            }
        }
    }

    /**
     * @param currentWeight 实时体重
     * @param weightRatio   稳定百分比
     */
    @Override
    public void onGetRealTimeWeight(double currentWeight, double weightRatio) {
        if (presenter != null && measuring) {
            presenter.onGetRealTimeWeight(currentWeight, weightRatio);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (presenter != null && measuring) {
            presenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> bodyFatDataList) {
        if (presenter != null && measuring) {
            presenter.onGetStoreData(bodyFatDataList);
        }
    }

    @Override
    public void onStartMeasure() {
        // The first call sends state 5 and then 1 to the presenter, and later calls only keep
        // measuring true. With a null presenter, measuring still becomes true.
        if (!measuring) {
            if (presenter != null) {
                onMeasureStateChange(5);
                presenter.onMeasureStateChange(1);
            }
        }

        measuring = true;
    }

    @Override
    public void onStopMeasure() {
        handler.removeCallbacks(timeoutTask);
        release();
    }

    /**
     * The error reaches the presenter before release drops it.
     */
    public void reportError(String msg, int code) {
        if (presenter != null) {
            presenter.onError(msg, code);
        }
        release();
    }




}
