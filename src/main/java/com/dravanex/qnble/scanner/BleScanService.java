package com.dravanex.qnble.scanner;

import android.content.Context;

/**
 * An LE scan through the phone's scanner; results and state go out as local broadcasts
 * (action_start_scan, action_stop_scan, action_scan_fail, action_device_appear).
 */
public class BleScanService {

    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    public static void startScan(Context context, String scanId, boolean disableLocation) {
        // TODO issue 3
    }

    public static void stopScan(Context context, String scanId) {
        // TODO issue 3
    }

    public static void stop(Context context) {
        // TODO issue 3
    }
}
