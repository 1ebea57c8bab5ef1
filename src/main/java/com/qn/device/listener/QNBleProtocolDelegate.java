/*
 * Defines a single write callback; QNBleProtocolHandler always passes ScaleBleManager.SERVICE as
 * the service string.
 */
package com.qn.device.listener;

/**
 * Implemented by an app that owns the BLE link: the protocol handler writes through it.
 */
public interface QNBleProtocolDelegate {
    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data);
}
