/*
 * Turns Bluetooth broadcast intents into calls on a QNBleConnectionChangeListener for devices
 * registered by MAC. onReceive reads the action and, for connection events, an integer state
 * extra. It looks the address up in the devices map and calls the listener only when both the
 * listener and the device are present. After a connect it schedules a WiFi configuration send on
 * the main thread two seconds later, and a disconnect drops the stored WiFi settings. The state
 * field is reset to 0 at the start of each event and then set from it.
 */
package com.qn.device.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import java.util.HashMap;
import java.util.Map;

public class BleEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by MAC; registering another device with the same MAC replaces the earlier entry.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();
    /**
     * Bound to the main looper, so the delayed WiFi send runs on the UI thread whichever thread
     * posted it.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private QNBleConnectionChangeListener connectionListener;
    // 0 已断开，1 已连接，2 连接中/服务已发现，3 断开中/出错
    private int state;
    private QNWiFiConfig wifiConfig;
    private WSPWiFIInfo wifiInfo;

    public void setConnectionListener(QNBleConnectionChangeListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void addDevice(QNBleDevice device) {
        if (null != device) {
            devices.put(device.getMac(), device);
        }
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    private final long delayMillis = 2000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        // With no registered device nothing can be matched, so every event is dropped after
        // logging, including the adapter state change.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // Reset before the switch, so actions that do not set it leave state at 0.
        state = 0;
        String action = intent.getAction();
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
                break;
            case "com.dravanex.ble.DEVICE_READY":
                state = 1;
                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                state = 2;
                final String discoveredAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && null != devices.get(discoveredAddress)) {
                    connectionListener.onServiceSearchComplete(devices.get(discoveredAddress));
                }
                QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing extra defaults to 0, which is handled as a completed disconnect.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                final String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (connectionState) {
                    // -1 and 3 both report onDisconnecting. -1 sets state to 0 even without a
                    // listener, while 3 changes state only when the listener and device are known.
                    case -1:
                        state = 0;
                        if (connectionListener != null && null != devices.get(deviceAddress)) {
                            connectionListener.onDisconnecting(devices.get(deviceAddress));
                        }
                        break;
                    case 1:
                        state = 1;
                        if (connectionListener != null && null != devices.get(deviceAddress)) {
                            connectionListener.onConnected(devices.get(deviceAddress));
                        }
                        // 连接后延时下发 WiFi 配置
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // wifiConfig is read when the task runs, not when it is posted, so
                                // if a state-0 event clears it within the delay, nothing is sent.
                                // The send also needs a double decoder adapter to exist at that
                                // moment.
                                DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                                if (null != doubleDecoderAdapter && null != wifiConfig) {
                                    doubleDecoderAdapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
                                }
                            }
                        }, delayMillis);
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
                        break;
                    case 2:
                        state = 2;
                        if (connectionListener != null && null != devices.get(deviceAddress)) {
                            connectionListener.onConnecting(devices.get(deviceAddress));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
                        break;
                    case 0:
                        // The stored WiFi settings are cleared only inside this branch. A
                        // disconnect for an unknown address, or one with no listener, keeps them
                        // for the next connect.
                        if (connectionListener != null && null != devices.get(deviceAddress)) {
                            state = 0;
                            connectionListener.onDisconnected(devices.get(deviceAddress));
                            wifiConfig = null;
                            wifiInfo = null;
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                    case 3:
                        if (connectionListener != null && null != devices.get(deviceAddress)) {
                            state = 3;
                            connectionListener.onDisconnecting(devices.get(deviceAddress));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                state = 3;
                // Code 0 is passed on when the intent carries no error code extra.
                final int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                String errorAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + msg);
                if (connectionListener != null && null != devices.get(errorAddress)) {
                    connectionListener.onConnectError(devices.get(errorAddress), errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                final String timeoutAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && null != devices.get(timeoutAddress)) {
                    // Timeouts carry no code of their own, so the listener gets the fixed overtime
                    // code from CheckStatus.
                    connectionListener.onConnectError(devices.get(timeoutAddress), CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            default:
                break;
        }
    }
}
