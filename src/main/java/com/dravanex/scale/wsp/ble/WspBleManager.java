package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;

/**
 * The Weight Scale Profile's services on a WSP scale.
 */
public class WspBleManager extends BleManager {

    /**
     * What the WSP link reports beyond the connection events.
     */
    public interface WspBleListener extends BleManagerCallbacks {
        void onCharacteristicData(BluetoothGattCharacteristic characteristic, int status);

        void onBowReady();
    }

    public WspBleManager(Context context) {
        super(context);
    }

    public void release() {
        // TODO issue 6
    }
}
