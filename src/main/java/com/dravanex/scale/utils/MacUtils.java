/*
 * Returns the Bluetooth adapter address in upper case, falling back to the placeholder when there
 * is no adapter or no address.
 */
package com.dravanex.scale.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * The phone's own mac.
 */
public class MacUtils {
    private static final String UNKNOWN = "02:00:00:00:00:00";

    /**
     * The Bluetooth adapter's address, six colon-separated upper-case hex parts; the placeholder
     * Android gives apps without that right when the phone has no readable address.
     */
    public static String getMacFromHardware() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String mac = adapter == null ? null : adapter.getAddress();
        // Upper case so that it compares with the %02X strings BaseBroadcastData builds.
        return mac == null ? UNKNOWN : mac.toUpperCase();
    }
}
