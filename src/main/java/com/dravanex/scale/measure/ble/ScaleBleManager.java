/*
 * Connection manager for the QN scale, built on BleManager. During service discovery it finds the
 * scale service and its characteristics, tells the ScaleBleCallback when BLE_WRITE is missing or
 * OTA is present, and accepts the device only if MEASURE and SCALE_WRITE exist. Received values
 * then go to onCharacteristicReceived, and the read and write methods use the characteristics
 * found, so they work only after isRequiredServiceSupported has run on the current connection.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The QN scale's GATT service and characteristics. The scale sends every frame (QNDecoderImpl's
 * layout) on MEASURE; the phone writes scale commands to SCALE_WRITE, commands for the BLE module
 * (WiFi) to BLE_WRITE, the model id to MODEL_WRITE and firmware to OTA. A single-chip (Holtek)
 * scale has no BLE_WRITE: its module commands go to SCALE_WRITE. OTA is there only on scales that
 * can be updated. The battery is the SIG Battery service.
 */
public class ScaleBleManager extends BleManager {
    /**
     * The six scale UUIDs share one base and differ only in the last digits of the first group.
     */
    public static final UUID SERVICE = UUID.fromString("7a3e0001-52c4-4d8b-9e1f-6b2d0c8a4f10");
    public static final UUID MEASURE = UUID.fromString("7a3e0002-52c4-4d8b-9e1f-6b2d0c8a4f10");
    public static final UUID SCALE_WRITE = UUID.fromString("7a3e0003-52c4-4d8b-9e1f-6b2d0c8a4f10");
    public static final UUID BLE_WRITE = UUID.fromString("7a3e0004-52c4-4d8b-9e1f-6b2d0c8a4f10");
    public static final UUID MODEL_WRITE = UUID.fromString("7a3e0005-52c4-4d8b-9e1f-6b2d0c8a4f10");
    public static final UUID OTA = UUID.fromString("7a3e0006-52c4-4d8b-9e1f-6b2d0c8a4f10");
    /**
     * The SIG Battery Service (0x180F) and Battery Level (0x2A19), in the Bluetooth base UUID.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * What the scale's link reports beyond the connection events.
     */
    public interface ScaleBleCallback extends BleManagerCallbacks {
        void onCharacteristicReceived(BluetoothGattCharacteristic characteristic);

        void onHoltekDetected();

        void prepareOta();

        void reportOtaProgress();
    }

    /**
     * Set by isRequiredServiceSupported on each discovery; any of them is null when the scale
     * lacks that characteristic.
     */
    private BluetoothGattCharacteristic measure;
    private BluetoothGattCharacteristic scaleWrite;
    private BluetoothGattCharacteristic bleWrite;
    private BluetoothGattCharacteristic modelWrite;
    private BluetoothGattCharacteristic ota;
    private BluetoothGattCharacteristic battery;

    public ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE);
        if (service == null) {
            // Without the scale service the device is rejected before any characteristic is looked
            // up.
            return false;
        }
        measure = service.getCharacteristic(MEASURE);
        scaleWrite = service.getCharacteristic(SCALE_WRITE);
        bleWrite = service.getCharacteristic(BLE_WRITE);
        modelWrite = service.getCharacteristic(MODEL_WRITE);
        ota = service.getCharacteristic(OTA);
        BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE);
        battery = batteryService == null ? null : batteryService.getCharacteristic(BATTERY_LEVEL);
        // The callbacks given to this manager must implement ScaleBleCallback, since they are cast
        // here and in the value handlers.
        ScaleBleCallback callback = (ScaleBleCallback) mCallbacks;
        if (callback != null) {
            // A missing BLE_WRITE marks the single-chip scale, whose module commands go to
            // SCALE_WRITE.
            if (bleWrite == null) {
                callback.onHoltekDetected();
            }
            if (ota != null) {
                callback.prepareOta();
            }
        }
        // Only MEASURE and SCALE_WRITE are required; BLE_WRITE, MODEL_WRITE, OTA and the battery
        // are optional.
        return measure != null && scaleWrite != null;
    }

    @Override
    protected List<BluetoothGattCharacteristic> initGatt(BluetoothGatt gatt) {
        List<BluetoothGattCharacteristic> list = new LinkedList<>();
        // MEASURE is the only characteristic handed to BleManager's setup; the battery is read on
        // request through readBattery.
        list.add(measure);
        return list;
    }

    @Override
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // Values reach the callback as the characteristic itself, undecoded.
        if (mCallbacks != null) {
            ((ScaleBleCallback) mCallbacks).onCharacteristicReceived(characteristic);
        }
    }

    /**
     * A firmware packet (OtaPacketManager's frame 0x03) has gone out.
     */
    @Override
    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
        // Compares with the OTA characteristic found during discovery; only writes whose first
        // byte is 0x03 count as firmware progress.
        if (mCallbacks != null && characteristic == ota && characteristic.getValue()[0] == 0x03) {
            ((ScaleBleCallback) mCallbacks).reportOtaProgress();
        }
    }

    public boolean readBattery() {
        // battery is null on a scale without the Battery service.
        return readCharacteristic(battery);
    }

    public void writeScaleData(byte[] data) {
        writeCharacteristic(scaleWrite, data);
    }

    public void writeBleData(byte[] data) {
        // bleWrite is null on a single-chip scale; module commands then go through writeScaleData,
        // as DoubleDecoderImpl's isHoltek branch does.
        writeCharacteristic(bleWrite, data);
    }

    public void writeModelData(byte[] data) {
        writeCharacteristic(modelWrite, data);
    }

    public void writeOtaData(byte[] data) {
        writeCharacteristic(ota, data);
    }
}
