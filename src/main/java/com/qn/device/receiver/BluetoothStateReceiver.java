/*
 * Turns the system's Bluetooth adapter state broadcasts into the SDK's three-valued QNBLEState,
 * logs each one, and passes it to a listener that can be set or replaced at any time. The listener
 * is read each time a broadcast arrives, so a late setStateListener call still receives later
 * changes.
 */
package com.qn.device.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

/**
 * Hands the adapter's state changes (ACTION_STATE_CHANGED) to the app's listener: on is PoweredOn,
 * off is PoweredOff, turning on or off is Unknown.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private QNBleStateListener stateListener;

    public void setStateListener(QNBleStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_STATE yields ERROR, which matches neither branch and is
        // reported as Unknown.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Any state other than on or off, including the transitional turning-on and turning-off
        // states, keeps this Unknown default.
        QNBLEState bleState = QNBLEState.Unknown;
        if (state == BluetoothAdapter.STATE_ON) {
            bleState = QNBLEState.PoweredOn;
        } else if (state == BluetoothAdapter.STATE_OFF) {
            bleState = QNBLEState.PoweredOff;
        }
        QNLogUtils.logAndWrite("BluetoothStateReceiver", "系统蓝牙状态:" + bleState);
        // With no listener set, the state is only logged and nothing else is notified.
        if (stateListener != null) {
            stateListener.onBleSystemState(bleState);
        }
    }
}
