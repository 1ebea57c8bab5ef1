/*
 * Creates a singleton eagerly around one QNBleDevice used as a factory; its own fields stay at
 * their defaults because the builders return new instances.
 */
package com.qn.device.out;

/**
 * Holds the QNBleDevice that builds devices from scan results.
 */
public class QNBleDeviceHolder {
    private static final QNBleDeviceHolder instance = new QNBleDeviceHolder();
    private final QNBleDevice device = new QNBleDevice();

    private QNBleDeviceHolder() {
    }

    public static QNBleDeviceHolder getInstance() {
        return instance;
    }

    public QNBleDevice getDevice() {
        return device;
    }
}
