package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * A kitchen scale with the weight its advertisement carries.
 */
public class QNBleKitchenDevice {

    public void buildData(ScanResult scanResult) {
        // TODO issue 5
    }
}
