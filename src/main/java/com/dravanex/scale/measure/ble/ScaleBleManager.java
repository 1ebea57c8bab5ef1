package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;

/**
 * The QN scale's GATT service and characteristics.
 */
public class ScaleBleManager extends BleManager {

    /**
     * What the scale's link reports beyond the connection events.
     */
    public interface ScaleBleCallback extends BleManagerCallbacks {
        void onCharacteristicReceived(BluetoothGattCharacteristic characteristic);

        void onHoltekDetected();

        void prepareOta();

        void reportOtaProgress();
    }

    public ScaleBleManager(Context context) {
        super(context);
    }

    public boolean readBattery() {
        // TODO issue 4
        return false;
    }

    public void writeScaleData(byte[] data) {
        // TODO issue 4
    }

    public void writeBleData(byte[] data) {
        // TODO issue 4
    }

    public void writeModelData(byte[] data) {
        // TODO issue 4
    }

    public void writeOtaData(byte[] data) {
        // TODO issue 4
    }
}
