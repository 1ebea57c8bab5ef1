/*
 * Turns scan results into device descriptions. getBleDevice rejects records ScaleBleUtils does not
 * recognise as QN scales, then copies the category, flag bits, mac, name, model id and RSSI into a
 * new instance, mapping the category to a device type with toDeviceType. parseAdvertisement does
 * the same from a raw record, and fromIds builds a device without a scan. None of these builders
 * changes the instance it is called on, so one shared instance can serve as a factory.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.filedata.FileData;
import com.qn.device.utils.SdkConfigStore;

/**
 * A scale found by a scan or built by the app. Device types: 100 BLE scale (with WiFi a dual-mode
 * scale), 120 broadcast scale, 122 and 124 broadcast scales, 130 kitchen scale, 140 WSP scale, 160
 * height scale.
 */
public class QNBleDevice {
    private String mac;
    private String bluetoothName;
    private String modeId;
    private int deviceType;
    private int rssi;
    private boolean supportWifi;
    private boolean screenOn;
    private boolean supportBow;
    private boolean supportEightElectrodes;
    private boolean newBroadcast;

    /**
     * Null when the scan result is no scale.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        if (!ScaleBleUtils.isQNScale(scanResult)) {
            return null;
        }
        int category = ScaleBleUtils.checkScaleType(scanResult);
        int flags = ScaleBleUtils.getFlags(scanResult);
        QNBleDevice device = new QNBleDevice();
        device.mac = scanResult.getMac();
        device.bluetoothName = scanResult.getLocalName();
        device.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        device.rssi = scanResult.getRssi();
        device.deviceType = toDeviceType(category);
        // Category 130 counts as WiFi-capable whatever its flags say, so such a scale becomes type
        // 100 with supportWifi true.
        device.supportWifi = category == 130 || (flags & ScaleBleUtils.FLAG_WIFI) != 0;
        device.screenOn = (flags & ScaleBleUtils.FLAG_SCREEN_ON) != 0;
        device.supportBow = (flags & ScaleBleUtils.FLAG_BOW) != 0;
        device.supportEightElectrodes = (flags & ScaleBleUtils.FLAG_EIGHT_ELECTRODES) != 0;
        // Category 121 is marked as a new broadcast even without the flag bit, and it is also
        // reported as type 120.
        device.newBroadcast = category == 121 || (flags & ScaleBleUtils.FLAG_NEW_BROADCAST) != 0;
        return device;
    }

    public QNBleDevice parseAdvertisement(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Parses the raw advertisement into a ScanResult so the same checks apply; a non-QN record
        // gives null.
        return getBleDevice(new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanRecord), rssi));
    }

    /**
     * A BLE scale (type 100) known only by its model id and mac.
     */
    public QNBleDevice fromIds(String modelId, String mac) {
        // Only the model id, mac and type are set: RSSI is 0, the name is null and every
        // capability flag is false.
        QNBleDevice device = new QNBleDevice();
        device.modeId = modelId;
        device.mac = mac;
        device.deviceType = 100;
        return device;
    }

    /**
     * For example, category 121 gives 120, 123 or 125 gives 130, 130 gives 100, and 140 or 160
     * stays as it is.
     */
    private static int toDeviceType(int category) {
        switch (category) {
            case 121:
                return 120;
            case 123:
            case 125:
                return 130;
            case 130:
                return 100;
            default:
                return category;
        }
    }

    /**
     * The method that the config file gives this model, else the file's default.
     */
    public int getDefaultAlgorithm() {
        FileData data = SdkConfigStore.storedData;
        if (data == null) {
            return 0;
        }
        // Scans the models in order and returns the method of the first one whose name equals
        // modeId, ignoring case. For example, a model "ab1" with method 2 matches modeId "AB1" and
        // gives 2. A null modeId matches nothing and falls through to the default.
        if (data.getModels() != null) {
            for (FileData.ModelsBean model : data.getModels()) {
                if (model.getModel() != null && model.getModel().equalsIgnoreCase(modeId)) {
                    return model.getMethod();
                }
            }
        }
        return data.getDefaultMethod();
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getModeId() {
        return modeId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public boolean isNewBroadcast() {
        return newBroadcast;
    }

    /**
     * Broadcast scales that are not type 120 (categories 122 and 124).
     */
    public boolean isBroadcast() {
        // Type 120 is not included, so a device from category 120 or 121 answers false here.
        return deviceType == 122 || deviceType == 124;
    }

    /**
     * No advertised category marks a Lefu scale, so none is one.
     */
    public boolean isLefuDevice() {
        return false;
    }

    @Override
    public String toString() {
        return "QNBleDevice{mac=" + mac + ", name=" + bluetoothName + ", modeId=" + modeId
                + ", type=" + deviceType + "}";
    }
}
