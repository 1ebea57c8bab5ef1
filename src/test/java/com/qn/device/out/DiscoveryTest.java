/*
 * Tests device discovery through QNBleApi: how scan results are sorted into plain, broadcast and
 * kitchen devices, how duplicates, duration and failures end or filter a scan, and which
 * preconditions refuse a start. A body, a broadcast and a kitchen scale advertise through the test
 * SDK's advertising scale. The Events listener logs every discovery callback as text, so each test
 * can compare the exact order. seen returns how many LE scans received an advertisement, which
 * shows whether a scan is still running. Separate tests check that the build* factory methods
 * parse records the same way discovery does.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;

import com.dravanex.qnble.scanner.BleScanService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdvertisingScale;

/**
 * Each test starts from TestSdk.initialisedApi(), so discovery is allowed unless a test clears the
 * init flag.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * The three scales need distinct MACs because events are matched by MAC in the log.
     */
    private static final String BODY_MAC = "C1:00:00:00:00:01";
    private static final String BROADCAST_MAC = "C1:00:00:00:00:02";
    private static final String KITCHEN_MAC = "C1:00:00:00:00:03";
    // Broadcast payload from byte [4]: 75.0 kg (old format, 0.1 kg), steady, kg, 500 ohm,
    // measure code 1, free (FFFFFF), versions 1, no stored record.
    private static final byte[] BROADCAST_75KG = {0x02, (byte) 0xEE, 1, 0, 0x01, (byte) 0xF4, 1,
            -1, -1, -1, 1, 1, 0, 0, 0, 0, 0, 0};
    // Kitchen payload from byte [4]: 123.4 g, steady, grams, hardware 1.
    private static final byte[] KITCHEN_123G = {0x04, (byte) 0xD2, 1, 0, 1};

    /**
     * Category 100 is a plain body scale, 120 a broadcast scale and 123 a kitchen scale, as the
     * device types asserted below show.
     */
    private final AdvertisingScale body = new AdvertisingScale(BODY_MAC, "QN-Scale", 100, 0x1234);
    private final AdvertisingScale broadcast = new AdvertisingScale(BROADCAST_MAC, "QN-Broadcast", 120, 0x0A01);
    private final AdvertisingScale kitchen = new AdvertisingScale(KITCHEN_MAC, "KitchenScale", 123, 0x0B02);
    private final Events events = new Events();
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Collects every result code in call order, from discovery starts and stops as well as the
     * build* calls.
     */
    private final QNResultCallback callback = (code, msg) -> codes.add(code);
    private QNBleApi api;

    @Before
    public void setUp() {
        api = TestSdk.initialisedApi();
    }

    /**
     * The listener must be set before starting, or the start is refused with
     * ERROR_MISS_DISCOVERY_LISTENER.
     */
    private void startDiscovery() {
        api.setBleDeviceDiscoveryListener(events);
        api.startBleDeviceDiscovery(callback);
        TestSdk.idle(0);
    }

    private int seen(AdvertisingScale scale, byte[] payload) {
        // Returns the number of running LE scans that got the advertisement, so 0 means no scan is
        // active.
        int scans = scale.advertise(payload);
        TestSdk.idle(0);
        return scans;
    }

    /**
     * Each scale kind goes to its own callback: the broadcast scale is reported twice (broadcast,
     * then plain device), the kitchen scale only as kitchen, and a record without the scale's data
     * is not reported.
     */
    @Test
    public void discoveryReportsScalesByKindAndStops() {
        startDiscovery();
        seen(body, new byte[0]);
        seen(broadcast, BROADCAST_75KG);
        seen(kitchen, KITCHEN_123G);
        // A raw record holding only flags and the short name "HS" carries no scale data, so
        // nothing is logged for it.
        new AdvertisingScale("C1:00:00:00:00:04", "Headset", 0, 0).advertiseRecord(new byte[]{2, 0x01, 0x06, 3, 0x09, 'H', 'S'});
        TestSdk.idle(0);
        api.stopBleDeviceDiscovery(callback);
        TestSdk.idle(0);

        assertEquals(Arrays.asList("start", "device " + BODY_MAC, "broadcast " + BROADCAST_MAC,
                "device " + BROADCAST_MAC, "kitchen " + KITCHEN_MAC, "stop"), events.log);
        // Two zeros: one for the start and one for the stop.
        assertEquals(Arrays.asList(0, 0), codes);
        QNBleDevice device = events.devices.get(0);
        assertEquals("QN-Scale", device.getBluetoothName());
        assertEquals("1234", device.getModeId());
        assertEquals(100, device.getDeviceType());
        assertEquals(120, events.devices.get(1).getDeviceType());
        // 0x02EE is 750, read at 0.1 kg as 75.0. The kitchen's 0x04D2 is 1234, read at 0.1 g as
        // 123.4.
        assertEquals(75.0, events.broadcast.getWeight(), 1e-6);
        assertEquals(123.4, events.kitchen.getWeight(), 1e-6);
        assertEquals("no LE scan runs after the stop", 0, seen(body, new byte[0]));
    }

    /**
     * Only-screen-on drops advertisements whose flags mark the screen off; a device is reported
     * once per scan unless duplicates are allowed, and a new start resets what was seen.
     */
    @Test
    public void duplicatesAreReportedOnceAScanUnlessAllowed() {
        api.getConfig().setOnlyScreenOn(true);
        startDiscovery();
        seen(body, new byte[0]);
        // flags(2) marks the screen on, so this is the first advertisement reported.
        seen(body.flags(2), new byte[0]);
        seen(body, new byte[0]);
        // Starting again while scanning begins a new scan ("start" is logged), so the same device
        // counts as new.
        api.startBleDeviceDiscovery(callback);
        TestSdk.idle(0);
        seen(body, new byte[0]);
        // Changed mid-scan: the next repeat of the same device is reported without a restart.
        api.getConfig().setAllowDuplicates(true);
        seen(body, new byte[0]);

        // Screen off skipped, then once in the first scan, again in the restarted scan, and again
        // with duplicates allowed.
        assertEquals(Arrays.asList("start", "device " + BODY_MAC, "start", "device " + BODY_MAC,
                "device " + BODY_MAC), events.log);
    }

    /**
     * Durations under 3000 ms are raised to 3000 ms, and 0 means the scan runs until stopped.
     */
    @Test
    public void durationStopsTheScanNoSoonerThan3000Ms() {
        api.getConfig().setDuration(1000);
        startDiscovery();
        // At 2999 ms no stop yet, although 1000 ms were asked for.
        TestSdk.idle(2999);
        assertEquals(Arrays.asList("start"), events.log);
        TestSdk.idle(1);
        assertEquals(Arrays.asList("start", "stop"), events.log);

        api.getConfig().setDuration(0);
        api.startBleDeviceDiscovery(callback);
        // Ten minutes pass without a stop, and the LE scan still receives advertisements.
        TestSdk.idle(600_000);
        assertEquals(Arrays.asList("start", "stop", "start"), events.log);
        assertEquals(1, seen(body, new byte[0]));
    }

    /**
     * Each refused start reports one code, in the order the checks run: SDK init, listener,
     * adapter enabled, location permission. None of them starts a scan.
     */
    @Test
    public void discoveryRefusesWhatItCannotDo() {
        // sdkInitialized is a static flag, so it is put back at once for the later calls.
        QNBleApi.sdkInitialized = false;
        api.startBleDeviceDiscovery(callback);
        QNBleApi.sdkInitialized = true;
        api.startBleDeviceDiscovery(callback);
        api.setBleDeviceDiscoveryListener(events);
        shadowOf(AdvertisingScale.adapter()).setEnabled(false);
        api.startBleDeviceDiscovery(callback);
        shadowOf(AdvertisingScale.adapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        // Only the location permission is denied, which is the fourth check.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.startBleDeviceDiscovery(callback);
        TestSdk.idle(0);
        assertEquals(Arrays.asList(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(),
                CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), CheckStatus.ERROR_LOCATION_PERMISSION.getCode()), codes);
        assertEquals("nothing scanned", 0, seen(body, new byte[0]));

        // With GPS checking off, the denied location permission no longer blocks the start; the
        // fifth code is OK and "start" is logged once.
        api.getConfig().setNotCheckGPS(true);
        api.startBleDeviceDiscovery(callback);
        TestSdk.idle(0);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.get(4));
        assertEquals(Arrays.asList("start"), events.log);
    }

    /**
     * An LE scan failure is passed to onScanFail with Android's error code and the scan is ended;
     * a later start opens a fresh LE scan.
     */
    @Test
    public void scanFailureReachesTheListenerAndEndsTheScan() {
        startDiscovery();
        // The callbacks are copied to a new list so the loop does not walk the shadow's list while
        // a failure handler stops the scan.
        for (ScanCallback c : new ArrayList<>(shadowOf(AdvertisingScale.adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            c.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        TestSdk.idle(0);
        // SCAN_FAILED_INTERNAL_ERROR is 3 in Android's ScanCallback.
        assertEquals(Arrays.asList("start", "fail 3"), events.log);
        assertEquals(0, seen(body, new byte[0]));

        // A new discovery starts a new LE scan.
        api.startBleDeviceDiscovery(callback);
        TestSdk.idle(0);
        assertEquals(1, seen(body, new byte[0]));
    }

    /**
     * BleScanService keeps one LE scan shared by scan ids. Stopping one id ends only that id's
     * scan, the LE scan stays until the last id stops, and stop(app) ends every id at once.
     */
    @Test
    public void scanIdsShareOneLeScanUntilTheLastStops() {
        Application app = RuntimeEnvironment.getApplication();
        startDiscovery();
        BleScanService.startScan(app, "OTHER");
        api.stopBleDeviceDiscovery(callback);
        TestSdk.idle(0);
        assertEquals(Arrays.asList("start", "stop"), events.log);
        // The discovery stop logged "stop", yet the LE scan still delivers because "OTHER" holds
        // it open.
        assertEquals("the other id still scans", 1, seen(body, new byte[0]));
        BleScanService.stopScan(app, "OTHER");
        assertEquals(0, seen(body, new byte[0]));

        api.startBleDeviceDiscovery(callback);
        BleScanService.startScan(app, "OTHER");
        // stop(app) ends both ids together, so discovery logs its stop without
        // stopBleDeviceDiscovery.
        BleScanService.stop(app);
        TestSdk.idle(0);
        assertEquals(Arrays.asList("start", "stop", "start", "stop"), events.log);
        assertEquals(0, seen(body, new byte[0]));
    }

    /**
     * buildDevice parses a record the same way discovery does, returns null for a record without
     * scale data, and buildFlutterDevice fills a device from a mode id and MAC alone.
     */
    @Test
    public void buildDeviceGivesWhatDiscoveryGives() {
        startDiscovery();
        // The scale advertises with the screen-on flag so isScreenOn is compared on a value
        // discovery actually set.
        seen(body.flags(2), new byte[0]);
        BluetoothDevice bt = AdvertisingScale.adapter().getRemoteDevice(BODY_MAC);
        QNBleDevice built = api.buildDevice(bt, -60, body.record(new byte[0]), callback);
        QNBleDevice found = events.devices.get(0);
        assertEquals(found.toString(), built.toString());
        assertEquals(found.isScreenOn(), built.isScreenOn());

        // A record with only the flags field has nothing to build from, so null comes back with
        // ERROR_ILLEGAL_ARGUMENT.
        assertNull(api.buildDevice(bt, -60, new byte[]{2, 0x01, 0x06}, callback));
        assertEquals(Arrays.asList(0, CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);

        QNBleDevice flutter = api.buildFlutterDevice("1234", BODY_MAC);
        assertEquals(BODY_MAC, flutter.getMac());
        assertEquals("1234", flutter.getModeId());
        // 100 matches the body scale's category, though only the mode id "1234" and the MAC were
        // given.
        assertEquals(100, flutter.getDeviceType());
    }

    /**
     * Each typed factory accepts only a record of its own kind and reports ERROR_DEVICE_TYPE with
     * null for the other.
     */
    @Test
    public void buildBroadcastAndKitchenDevicesTakeOnlyTheirOwnType() {
        BluetoothDevice bt = AdvertisingScale.adapter().getRemoteDevice(BROADCAST_MAC);
        byte[] broadcastRecord = broadcast.record(BROADCAST_75KG);
        byte[] kitchenRecord = kitchen.record(KITCHEN_123G);
        QNBleBroadcastDevice broadcastDevice = api.buildBroadcastDevice(bt, -60, broadcastRecord, callback);
        QNBleKitchenDevice kitchenDevice = api.buildKitchenDevice(AdvertisingScale.adapter().getRemoteDevice(KITCHEN_MAC), -60, kitchenRecord, callback);
        assertNull(api.buildBroadcastDevice(bt, -60, kitchenRecord, callback));
        assertNull(api.buildKitchenDevice(bt, -60, broadcastRecord, callback));
        int type = CheckStatus.ERROR_DEVICE_TYPE.getCode();
        assertEquals(Arrays.asList(0, 0, type, type), codes);
        assertEquals(BROADCAST_MAC, broadcastDevice.getMac());
        assertEquals(75.0, broadcastDevice.getWeight(), 1e-6);
        assertTrue(broadcastDevice.isSteady());
        assertEquals(KITCHEN_MAC, kitchenDevice.getMac());
        assertEquals(123.4, kitchenDevice.getWeight(), 1e-6);
    }

    /**
     * Logs each callback as text and keeps the devices, so tests can check order and content
     * together.
     */
    private static class Events implements QNBleDeviceDiscoveryListener {
        final List<String> log = new ArrayList<>();
        final List<QNBleDevice> devices = new ArrayList<>();
        /**
         * Only the last broadcast and kitchen device are kept; earlier ones are overwritten.
         */
        QNBleBroadcastDevice broadcast;
        QNBleKitchenDevice kitchen;

        @Override
        public void onDeviceDiscover(QNBleDevice device) {
            devices.add(device);
            log.add("device " + device.getMac());
        }

        @Override
        public void onStartScan() {
            log.add("start");
        }

        @Override
        public void onStopScan() {
            log.add("stop");
        }

        @Override
        public void onScanFail(int code) {
            log.add("fail " + code);
        }

        @Override
        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) {
            broadcast = device;
            log.add("broadcast " + device.getMac());
        }

        @Override
        public void onKitchenDeviceDiscover(QNBleKitchenDevice device) {
            kitchen = device;
            log.add("kitchen " + device.getMac());
        }
    }
}
