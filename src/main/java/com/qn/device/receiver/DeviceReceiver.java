/*
 * Drives device discovery from scan broadcasts. Start and stop actions carrying the matching scan
 * id toggle the scanning flag and reset the cache, and appear actions are filtered, turned into
 * device objects and reported to the discovery listener. scannedDevices holds one entry per MAC
 * for the current scan and decides whether a device is new. A start also posts stopScanTask on the
 * given handler, so the scan ends after the configured duration. The QNConfig is read once in the
 * constructor, so it must be set in QNConfigManager before this receiver is built.
 */
package com.qn.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.config.QNConfigManager;
import com.qn.device.utils.ScanFilter;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleDeviceHolder;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {
    /**
     * Set only by a matching start action. Appear events are ignored while it is false, so results
     * arriving after a stop or failure are dropped.
     */
    private boolean scanning;
    private Handler handler;
    private QNConfig config;
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Copy-on-write list, so a lookup that iterates it sees a fixed snapshot even if another
     * thread adds to it meanwhile.
     */
    private List<QNBleDevice> scannedDevices = new CopyOnWriteArrayList<>();
    private Context context;

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context context) {
        this.discoveryListener = discoveryListener;
        this.handler = handler;
        this.context = context;
        config = QNConfigManager.getInstance().getConfig();
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                if (!scanning) {
                    return;
                }
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                QNBleDevice baseDevice = QNBleDeviceHolder.getInstance().getDevice();
                // A result passes if any of the three support checks accepts it and it also passes
                // ScanFilter.matches.
                if ((ScaleBleUtils.isQNScale(scanResult) || ScanFilter.isSupportedScale(scanResult) || ScanFilter.isSupportedDevice(scanResult)) && ScanFilter.matches(scanResult)) {
                    // 广播一对一过滤已连接设备
                    if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                        return;
                    }
                    // The holder's current device builds the reported object from the scan result,
                    // and its MAC is looked up in the cache before config is checked.
                    QNBleDevice qnBleDevice = baseDevice.getBleDevice(scanResult);
                    int index = indexOfDevice(qnBleDevice);
                    if (config == null) {
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                        return;
                    }
                    // Type 120 is reported as a broadcast device but then falls through to the
                    // normal reporting below. Type 130 is reported only as a kitchen device and
                    // returns without touching the cache.
                    if (qnBleDevice.getDeviceType() == 120) {
                        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
                        device.buildData(context, scanResult);
                        discoveryListener.onBroadcastDeviceDiscover(device);
                    } else if (qnBleDevice.getDeviceType() == 130) {
                        QNBleKitchenDevice device = new QNBleKitchenDevice();
                        device.buildData(scanResult);
                        discoveryListener.onKitchenDeviceDiscover(device);
                        return;
                    }
                    // 允许重复上报设备
                    if (config.isAllowDuplicates()) {
                        // With duplicates allowed, each advertisement is reported again and the
                        // cache entry is overwritten with the newest object.
                        if (config.isOnlyScreenOn()) {
                            // 只返回点亮设备
                            if (qnBleDevice.isScreenOn()) {
                                // 允许更新信息
                                updateDevice(qnBleDevice, index);
                                discoveryListener.onDeviceDiscover(qnBleDevice);
                            }
                        } else {
                            // 不只返回点亮的设备
                            updateDevice(qnBleDevice, index);
                            discoveryListener.onDeviceDiscover(qnBleDevice);
                        }
                    }
                    // 不允许重复上报设备
                    else {
                        // 此设备没有出现过，才上报
                        if (index == -1) {
                            // Without duplicates, only a MAC missing from the cache is reported. A
                            // device first seen with its screen off is not cached here, so it can
                            // still be reported once it lights up.
                            if (config.isOnlyScreenOn()) {
                                // 只返回点亮设备
                                if (qnBleDevice.isScreenOn()) {
                                    // 允许更新信息
                                    updateDevice(qnBleDevice, index);
                                    discoveryListener.onDeviceDiscover(qnBleDevice);
                                }
                            } else {
                                // 不只返回点亮的设备
                                updateDevice(qnBleDevice, index);
                                discoveryListener.onDeviceDiscover(qnBleDevice);
                            }
                        }
                    }
                    // Logged for every accepted result that reaches this point, whether or not it
                    // was reported.
                    QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + qnBleDevice.getMac() + "--" + qnBleDevice.getBluetoothName());
                }
                break;
            case "action_start_scan":
                String id = intent.getStringExtra("extra_scan_id");
                // Broadcasts for another scan id are ignored, so only the scan started under
                // QNBleApi.SCAN_ID affects this receiver.
                if (id != null && id.equals(QNBleApi.SCAN_ID)) {
                    scanning = true;
                    scannedDevices.clear();
                    discoveryListener.onStartScan();
                    // Cancels any stop left over from an earlier scan so it cannot cut this one
                    // short.
                    handler.removeCallbacks(stopScanTask);
                    int duration = config.getDuration();
                    // 0 means no automatic stop. Any other value under 3000 ms, negatives
                    // included, is raised to 3000: 1500 becomes 3000, and 5000 stays 5000.
                    if (duration != 0 && duration < 3000) {
                        duration = 3000;
                    }
                    if (duration != 0) {
                        handler.postDelayed(stopScanTask, duration);
                    }
                    QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                }
                break;
            case "action_stop_scan":
                id = intent.getStringExtra("extra_scan_id");
                if (id != null && id.equals(QNBleApi.SCAN_ID)) {
                    scannedDevices.clear();
                    discoveryListener.onStopScan();
                    scanning = false;
                    handler.removeCallbacks(stopScanTask);
                    QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                }
                break;
            case "action_scan_fail":
                // Unlike stop, a failure resets the state without checking the scan id.
                scanning = false;
                scannedDevices.clear();
                handler.removeCallbacks(stopScanTask);
                int reason = intent.getIntExtra("extra_scan_fail_type", 0);
                // Reason 6 still resets the scan but is not passed to the listener or logged.
                if (reason != 6) {
                    discoveryListener.onScanFail(reason);
                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + reason);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when posted by a start action with a nonzero duration.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void stopScan() {
        // The listener's onStopScan is called from the stop action in onReceive, not here.
        BleScanService.stopScan(context, QNBleApi.SCAN_ID);
        // Removing the task here also covers a manual call, so a pending automatic stop does not
        // fire later.
        handler.removeCallbacks(stopScanTask);
    }

    private int indexOfDevice(QNBleDevice qnBleDevice) {
        // Linear search by MAC equality; returns -1 when the MAC is absent.
        for (int i = 0; i < scannedDevices.size(); i++) {
            QNBleDevice device = scannedDevices.get(i);
            if (device.getMac().equals(qnBleDevice.getMac())) {
                return i;
            }
        }
        return -1;
    }

    private void updateDevice(QNBleDevice device, int index) {
        // index must come from indexOfDevice on the current list: -1 appends, and any other value
        // replaces that slot.
        if (index > -1) {
            //更新
            scannedDevices.set(index, device);
        } else {
            //添加
            scannedDevices.add(device);
        }
    }


}
