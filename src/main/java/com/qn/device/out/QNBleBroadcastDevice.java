package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * A broadcast scale (type 120) with the weight its advertisement carries.
 */
public class QNBleBroadcastDevice {

    public void buildData(Context context, ScanResult scanResult) {
        // TODO issue 5
    }
}
