/*
 * Turns a BleManager's callbacks into local broadcasts, each carrying the device address. onStart
 * builds the manager through the subclass, registers itself as its callbacks and starts the
 * connection, and every event that comes back is rebroadcast under its own action. The
 * connection-state extra is 2 while connecting, 1 once the link is up, and 0 when the connect
 * fails to start or the link drops.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Owns one scale's BleManager and turns its events into the connection broadcasts that
 * BleEventReceiver reads. Subclasses add the scale's protocol.
 */
public abstract class BleProfileServiceManager implements BleManager.BleManagerCallbacks {
    private static final String TAG = "BleProfileServiceManager";
    protected Context mContext;
    protected String mDeviceAddress;
    protected boolean mConnected;
    protected Handler mHandler;
    private BleManager mBleManager;

    /**
     * Leaves mContext and mHandler null; sendBroadcast needs mContext, so a subclass using this
     * constructor must set it before onStart.
     */
    protected BleProfileServiceManager() {
    }

    protected BleProfileServiceManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    protected abstract BleManager initializeManager();

    /**
     * Connects to the address; a failed start is reported as connection state 0.
     */
    protected void onStart(String address) {
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
        // State 2 goes out before connect, so receivers see the attempt even when it fails at once
        // and 0 follows.
        sendConnectionState(2);
        if (!mBleManager.connect(address)) {
            QNLogUtils.logAndWrite(TAG, "无法连接:" + address);
            sendConnectionState(0);
        }
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        sendConnectionState(1);
    }

    @Override
    public void onServicesDiscovered() {
        sendBroadcast(new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED"));
    }

    @Override
    public void onDeviceReady() {
        sendBroadcast(new Intent("com.dravanex.ble.DEVICE_READY"));
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        sendConnectionState(0);
    }

    @Override
    public void onError(String message, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        sendBroadcast(intent);
    }

    @Override
    public void onConnectTimeout() {
        // A timeout sends only its own broadcast; no connection state 0 follows on this path.
        mConnected = false;
        sendBroadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME"));
    }

    /**
     * Closes the link and drops the manager; a subclass sends its own state first.
     */
    public void onDestroy() {
        if (mBleManager != null) {
            // Callbacks are detached first, so nothing the manager reports while closing turns
            // into a broadcast.
            mBleManager.setGattCallbacks(null);
            mBleManager.close();
            mBleManager = null;
        }
    }

    private void sendConnectionState(int state) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        // An address the caller already put is kept; otherwise mDeviceAddress is added, which may
        // be null.
        if (!intent.hasExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS")) {
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
