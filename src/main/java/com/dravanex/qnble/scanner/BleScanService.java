/*
 * Shares a single LE scan among named scan ids held in static state. The first startScan builds
 * the callback and starts the platform scan in the configured mode; later calls only add their id.
 * Each result is parsed into the SDK's ScanResult and broadcast. stopScan removes ids and ends the
 * platform scan with the last one, while a scan failure ends it and drops every id.
 */
package com.dravanex.qnble.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An LE scan through the phone's scanner; results and state go out as local broadcasts
 * (action_start_scan, action_stop_scan, action_scan_fail, action_device_appear).
 * Several scan ids share one LE scan: it starts with the first id and stops with the last.
 */
public class BleScanService {
    private static final String TAG = "BleScanService";
    /**
     * Ids currently scanning; insertion order sets the order of the stop broadcasts sent by stop.
     */
    private static final Set<String> scanIds = new LinkedHashSet<>();
    /**
     * Non-null while this class has an LE scan running; startScan tests it to decide whether to
     * start one.
     */
    private static ScanCallback scanCallback;
    private static BluetoothLeScanner scanner;

    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    /**
     * disableLocation: the caller skipped the location checks; the LE scan itself is the same.
     */
    @SuppressLint("MissingPermission")
    public static void startScan(Context context, String scanId, boolean disableLocation) {
        // The static callback keeps only the application context, so it never holds the caller's
        // context.
        final Context appContext = context.getApplicationContext();
        if (scanCallback == null) {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(appContext);
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                QNLogUtils.logAndWrite(TAG, "startScan--no LE scanner, scan id " + scanId);
                // Without a scanner the id is not recorded and no broadcast is sent.
                return;
            }
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    // The raw advertisement bytes are parsed again by the SDK's ScanRecord; a
                    // result with no record gives a null ScanRecord.
                    byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                    ScanResult scanResult = new ScanResult(result.getDevice(), ScanRecord.parseFromBytes(bytes), result.getRssi());
                    Intent intent = new Intent("action_device_appear");
                    intent.putExtra("extra_device_appear", scanResult);
                    send(appContext, intent);
                }

                @Override
                public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                    for (android.bluetooth.le.ScanResult result : results) {
                        // Batched results are broadcast one by one, as if each had arrived alone.
                        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The LE scan did not start, so every id scanning on it has ended.
                    QNLogUtils.logAndWrite(TAG, "onScanFailed--" + errorCode);
                    endScan();
                    scanIds.clear();
                    // The dropped ids get no stop broadcast; receivers learn of the end only from
                    // action_scan_fail.
                    Intent intent = new Intent("action_scan_fail");
                    intent.putExtra("extra_scan_fail_type", errorCode);
                    send(appContext, intent);
                }
            };
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            // Without an installed config, a default-built one, in low-latency mode, is used.
            if (config == null) {
                config = ScanConfig.builder().build();
            }
            ScanSettings settings = new ScanSettings.Builder().setScanMode(config.getScanMode()).build();
            // No filters are passed, so every advertising device is reported.
            scanner.startScan(null, settings, scanCallback);
            QNLogUtils.logAndWrite(TAG, "startScan--LE scan started");
        }
        // Adding an id already present leaves the set unchanged but sends another start broadcast,
        // and one stopScan ends it. Example: start A, start B, then stop A keeps the scan running
        // for B, and stop B ends it.
        scanIds.add(scanId);
        Intent intent = new Intent("action_start_scan");
        intent.putExtra("extra_scan_id", scanId);
        send(appContext, intent);
    }

    /**
     * Ends one scan id; the LE scan stops when no id is left.
     */
    public static void stopScan(Context context, String scanId) {
        // An id that is not scanning is ignored without any broadcast.
        if (!scanIds.remove(scanId)) {
            return;
        }
        if (scanIds.isEmpty()) {
            endScan();
        }
        sendStop(context.getApplicationContext(), scanId);
    }

    /**
     * Ends every scan id and the LE scan.
     */
    public static void stop(Context context) {
        // Ids are copied before clearing, so each still gets its stop broadcast, sent after the LE
        // scan has ended.
        List<String> ids = new ArrayList<>(scanIds);
        scanIds.clear();
        endScan();
        for (String id : ids) {
            sendStop(context.getApplicationContext(), id);
        }
    }

    @SuppressLint("MissingPermission")
    private static void endScan() {
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
            QNLogUtils.logAndWrite(TAG, "stopScan--LE scan stopped");
        }
        // Both fields are cleared even when there was nothing to stop, so the next startScan
        // fetches a fresh scanner and starts a new scan.
        scanCallback = null;
        scanner = null;
    }

    private static void sendStop(Context context, String scanId) {
        Intent intent = new Intent("action_stop_scan");
        intent.putExtra("extra_scan_id", scanId);
        send(context, intent);
    }

    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
