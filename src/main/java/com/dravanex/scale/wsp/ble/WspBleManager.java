/*
 * Binds a WSP scale's GATT characteristics by UUID and routes their values to a listener. On
 * service discovery every characteristic is indexed in one map and the two feature characteristics
 * are read. The link counts as usable only with a weight measurement and a user control point.
 * initGatt then hands the base class the characteristics to set up, and each incoming value goes
 * either to onBowReady or to onCharacteristicData. write and read look up the same map, which
 * release empties.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Weight Scale Profile's services on a WSP scale (Weight Scale, Body Composition, User Data,
 * Current Time) and the vendor characteristic for what the profile lacks (frames in
 * WspDecoderAdapter's top comment).
 */
public class WspBleManager extends BleManager {
    private static final String TAG = "WspBleManager";
    public static final UUID WEIGHT_SCALE_SERVICE = uuid16(0x181D);
    public static final UUID WEIGHT_MEASUREMENT = uuid16(0x2A9D);
    public static final UUID WEIGHT_FEATURE = uuid16(0x2A9E);
    public static final UUID BODY_COMPOSITION_SERVICE = uuid16(0x181B);
    public static final UUID BODY_MEASUREMENT = uuid16(0x2A9C);
    public static final UUID BODY_FEATURE = uuid16(0x2A9B);
    public static final UUID USER_DATA_SERVICE = uuid16(0x181C);
    public static final UUID USER_CONTROL_POINT = uuid16(0x2A9F);
    public static final UUID DATE_OF_BIRTH = uuid16(0x2A85);
    public static final UUID GENDER = uuid16(0x2A8C);
    public static final UUID HEIGHT = uuid16(0x2A8E);
    public static final UUID DATABASE_INCREMENT = uuid16(0x2A99);
    public static final UUID CURRENT_TIME_SERVICE = uuid16(0x1805);
    public static final UUID CURRENT_TIME = uuid16(0x2A2B);
    public static final UUID VENDOR_SERVICE = UUID.fromString("5c1e0001-8d3a-4f62-b7e9-2a40d6c3f981");
    public static final UUID VENDOR = UUID.fromString("5c1e0002-8d3a-4f62-b7e9-2a40d6c3f981");

    /**
     * What the WSP link reports beyond the connection events.
     */
    public interface WspBleListener extends BleManagerCallbacks {
        void onCharacteristicData(BluetoothGattCharacteristic characteristic, int status);

        void onBowReady();
    }

    /**
     * Filled in isRequiredServiceSupported. If a UUID appears in two services, the later one is
     * kept, since put replaces the earlier entry.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public WspBleManager(Context context) {
        super(context);
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID: 0x181D becomes
     * 0000181d-0000-1000-8000-00805f9b34fb. The lower-case digits from %04x make no difference,
     * since UUID equality compares the numeric value.
     */
    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        // Cleared first so that a rediscovery after reconnecting drops characteristics left from
        // an earlier GATT object.
        characteristics.clear();
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                characteristics.put(c.getUuid(), c);
            }
        }
        // The features go first, so that weights decode in the scale's resolution from the first record on.
        read(WEIGHT_FEATURE);
        read(BODY_FEATURE);
        // Only these two are required; the others are optional, and initGatt skips any that are
        // missing.
        return characteristics.containsKey(WEIGHT_MEASUREMENT) && characteristics.containsKey(USER_CONTROL_POINT);
    }

    @Override
    protected List<BluetoothGattCharacteristic> initGatt(BluetoothGatt gatt) {
        List<BluetoothGattCharacteristic> list = new ArrayList<>();
        // The base class gets the characteristics in this array order. Missing ones are left out,
        // so the list never holds null.
        for (UUID uuid : new UUID[]{WEIGHT_MEASUREMENT, BODY_MEASUREMENT, USER_CONTROL_POINT, DATABASE_INCREMENT, VENDOR}) {
            BluetoothGattCharacteristic c = characteristics.get(uuid);
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // The cast needs the callbacks given to the base class to implement WspBleListener; any
        // other type throws ClassCastException here.
        WspBleListener listener = (WspBleListener) mCallbacks;
        if (listener == null) {
            return;
        }
        // Read once here. A null or empty value, or any value on another characteristic, skips the
        // ready check and goes to onCharacteristicData.
        byte[] value = characteristic.getValue();
        // The bow scale's "ready" frame is the link's own event; every other value goes to the decoder.
        if (VENDOR.equals(characteristic.getUuid()) && value != null && value.length > 0
                && value[0] == WspDecoderAdapter.READY) {
            QNLogUtils.logAndWrite(TAG, "bow秤已就绪");
            listener.onBowReady();
            return;
        }
        // The status passed on is always GATT_SUCCESS; this path has no failure status to report.
        listener.onCharacteristicData(characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * False when the scale has no such characteristic.
     */
    public boolean write(UUID uuid, byte[] data) {
        QNLogUtils.log(TAG, "写入" + uuid + ":" + QNLogUtils.byte2hex(data));
        // After release the lookup yields null for every UUID.
        return writeCharacteristic(characteristics.get(uuid), data);
    }

    /**
     * Used by isRequiredServiceSupported right after the map is filled. Called before that or
     * after release, it passes null to readCharacteristic.
     */
    public boolean read(UUID uuid) {
        return readCharacteristic(characteristics.get(uuid));
    }

    /**
     * Forgets the scale's characteristics, so nothing more is written to them.
     */
    public void release() {
        characteristics.clear();
    }
}
