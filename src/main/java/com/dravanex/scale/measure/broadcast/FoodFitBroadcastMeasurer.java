/*
 * Scans for kitchen scales and relays their readings. Each advertisement named "KitchenScale"
 * binds the session to that device's MAC and builds a new decoder chosen by category, and any
 * advertisement from the bound MAC is decoded. Decoder callbacks go to a MeasurePresenter, and
 * food-scale readings are re-sent as a local broadcast carrying the MAC, flags, weight and scan
 * result. startMeasure creates the presenter and starts the scan 500 ms later. stopMeasure tears
 * down scan, presenter, decoder, handler and receiver registration and clears the singleton.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodScaleDecoder;
import com.dravanex.scale.decoder.broadcastqs1.FoodFitDecoder;
import com.dravanex.scale.decoder.broadcastqs1.KitchenScaleDecoder;
import com.dravanex.scale.decoder.broadcastqs1.PairingListener;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.List;

public class FoodFitBroadcastMeasurer implements FoodMeasureCallback, PairingListener {

    private static final String logTag = FoodFitBroadcastMeasurer.class.getSimpleName();
    private static FoodFitBroadcastMeasurer instance;
    private boolean measuring;
    /**
     * 测量设备的mac地址
     */
    private String mac;

    /**
     * Reused across advertisements. Its MAC, model and category are overwritten from each
     * "KitchenScale" advertisement.
     */
    private BleScale scale = new BleScale();

    /**
     * Default user handed to both decoder kinds.
     */
    private BleUser user = new BleUser();

    /**
     * 是否需要主动传入用户计算，true为主动传入
     */
    private boolean autoCalc = false;

    /**
     * 测量的结果需要回调给上层
     */
    private MeasurePresenter presenter;

    private FoodScaleDecoder decoder;
    private Context context;
    private Handler handler;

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

                    // Every advertisement with this local name rebinds the session. Because a new
                    // decoder is built each time, decoder state does not carry over between these
                    // advertisements.
                    if ("KitchenScale".equals(scanResult.getLocalName())) {
                        mac = scanResult.getMac();
                        if (TextUtils.isEmpty(mac)) {
                            return;
                        }
                        // Advertisements seen before startMeasure has created a presenter stop
                        // here.
                        if (null == presenter) {
                            return;
                        }
                        presenter.setDeviceAddress(mac);
                        //将秤的信息赋值全局
                        scale.setMac(mac);
                        scale.setModelId(ScaleBleUtils.decodeInternalModel(scanResult));
                        scale.setScaleCategory(ScaleBleUtils.checkScaleType(scanResult));

                        // Category 125 gets the FoodFit decoder, which also takes autoCalc and
                        // this object as its pairing listener. Any other category gets the kitchen
                        // scale decoder.
                        if (scale.getScaleCategory() == 125) {
                            decoder = new FoodFitDecoder(FoodFitBroadcastMeasurer.this.context, scale, user, autoCalc, FoodFitBroadcastMeasurer.this, FoodFitBroadcastMeasurer.this);
                        } else {
                            decoder = new KitchenScaleDecoder(FoodFitBroadcastMeasurer.this.context, scale, user, FoodFitBroadcastMeasurer.this);
                        }
                    }

                    // An empty MAC means no scale is bound yet, or onGetData has just cleared it.
                    if (TextUtils.isEmpty(mac)) {
                        return;
                    }
                    if (!scanResult.getMac().equals(mac)) {
                        return;
                    }

                    // State 5 is sent for every matching advertisement before it is decoded.
                    onMeasureStateChange(5);
                    byte[] broadcastData = scanResult.getScanRecord().getBytes();
                    if (broadcastData != null && broadcastData.length > 0) {
                        decoder.decodeAdvertiseData(broadcastData, scanResult);
                    }
                    break;
                case "action_scan_fail":
                    // 扫描失败
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failType == 0) return;
                    break;
                case "action_start_scan":
                    String scanId = intent.getStringExtra("extra_scan_id");
                    // Only this class's scan tag is handled, and its start sends state 5 to the
                    // presenter.
                    if (scanId == null || !scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    onMeasureStateChange(5);
                    break;
                case "action_stop_scan":
                    String scanIdStop = intent.getStringExtra("extra_scan_id");
                    if (scanIdStop == null || !scanIdStop.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // A stop of this class's scan is accepted but changes no state here.
                    break;
            }
        }
    };

    /**
     * Protected and not synchronized. The context from the first call is kept until stopMeasure
     * clears the instance.
     */
    protected static FoodFitBroadcastMeasurer getInstance(Context context) {
        if (null == instance) {
            instance = new FoodFitBroadcastMeasurer(context);
        }
        return instance;
    }

    private FoodFitBroadcastMeasurer(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        // 监听扫描相关的广播
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Each call builds a new presenter from the current MAC, which is null before any scale has
     * been seen. The scan starts 500 ms later on the main thread.
     */
    public void startMeasure(boolean autoCalc) {
        this.autoCalc = autoCalc;
        presenter = new MeasurePresenter(mac, context);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(context, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500);
    }

    /**
     * 停止测量并释放资源
     */
    public void stopMeasure() {
        // Cleared first, so onStartMeasure reports states 5 and 1 again if this instance is ever
        // driven again.
        measuring = false;
        BleScanService.stop(context);
        if (presenter != null) {
            // State 0 reaches the presenter before the presenter is dropped.
            presenter.onMeasureStateChange(0);
        }
        if (null != presenter) {
            presenter = null;
        }

        if (null != decoder) {
            decoder = null;
        }

        if (null != handler) {
            // Also drops a scan start still pending from startMeasure.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With the receiver unregistered and the singleton cleared, a new session needs
        // getInstance and startMeasure again.
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // Unlike the body-scale measurer, every state is forwarded whether or not measuring has
        // started.
        if (presenter != null) {
            presenter.onMeasureStateChange(newState);
        }
    }

    /**
     * @param weight  实时体重
     * @param weightRatio   稳定百分比
     */
    @Override
    public void onGetRealTimeWeight(double weight, double weightRatio) {
        if (presenter != null) {
            presenter.onGetRealTimeWeight(weight, weightRatio);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        // Clearing the MAC unbinds the scale after a result. Later advertisements are skipped
        // until another "KitchenScale" advertisement binds a device again.
        mac = "";
        if (presenter != null) {
            presenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> bodyFatDataList) {
        if (presenter != null) {
            presenter.onGetStoreData(bodyFatDataList);
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeeled, boolean isNegative, boolean isOverload, double weight, int hardwareVersion, boolean isStablized, ScanResult scanResult) {
        // The address extra is the MAC bound at call time, which is empty if onGetData has already
        // run.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeeled);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", hardwareVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isStablized);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onStartMeasure() {
        // The first call sends state 5 and then 1, and measuring stays true until stopMeasure.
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
        handler.removeCallbacks(stopTask);
        stopMeasure();
    }

    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopMeasure();
        }
    };

}
