/*
 * QNAdvertiseManager calls one of these from its AdvertiseCallback after each start request.
 */
package com.dravanex.scale.decoder;

/**
 * Whether the phone's LE advertisement started.
 */
public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}
