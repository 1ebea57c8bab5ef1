/*
 * Drives QNBleApi end to end against QnBleScale objects. It covers connecting, the order of
 * listener events, measurement values, stored records, what is written back to the scale,
 * disconnecting, and the argument and state errors for each entry point. The same protocol is also
 * run through a QNBleProtocolHandler whose bytes travel over a delegate the test supplies. Every
 * callback result lands in code[0], and every listener event is appended to one events list as a
 * short string.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdvertisingScale;
import standin.QnBleScale;

/**
 * Connecting a BLE scale through QNBleApi and receiving its measurements from the QnBleScale
 * stand-in, and the same protocol through a protocol handler over the app's own link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScaleConnectTest {
    /**
     * Shared by the advertised device and the QnBleScale that accepts the connection, so the two
     * refer to the same peer.
     */
    private static final String MAC = "C8:47:8C:00:00:01";

    private QNBleApi api;
    private QNUser user;
    private final List<String> events = new ArrayList<>();
    private QNScaleData data;
    private CopyOnWriteArrayList<QNScaleStoreData> stored;
    /**
     * A one-element array so the lambda can write it; -1 means no result has arrived yet.
     */
    private final int[] code = {-1};
    private final QNResultCallback result = (c, m) -> code[0] = c;

    @Before
    public void setUp() {
        // Clears the service manager's static instance so that no connection carries over from an
        // earlier test.
        TestSdk.setStatic(ScaleBleServiceManager.class.getName(), "instance", null);
        DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        api = TestSdk.connectableApi();
        // Both Recorders append to the same events list, so connection and data events interleave
        // in a single sequence.
        api.setBleConnectionChangeListener(new Recorder());
        api.setDataListener(new Recorder());
        // Shape and goal both NONE is the pair that AlgorithmMatcher's table maps to 0 rather than
        // rejecting.
        user = api.buildUser("u1", 175, "male", new Date(0), UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, result);
    }

    @Test
    public void type100ConnectsMeasuresAndGetsTheLevelCommand() {
        // Category 100 with no flags; connect asserts that the request was accepted and that the
        // scale took the link.
        QnBleScale scale = connect(device(100, 0));
        // replaces setUp's listener: each event arrives once
        api.setDataListener(new Recorder());
        scale.info(true, true);
        // The first two readings, flagged 0, appear only as "weight" events; the third, flagged 1,
        // is preceded by "state 7" in the expected list.
        scale.weighing(70.2, 0);
        scale.weighing(70.3, 0);
        scale.weighing(70.5, 1);
        // The two stored records arrive as a single "stored 2" event. Their times are in seconds,
        // and measure time reports milliseconds, so 1_700_000_000 becomes 1_700_000_000_000.
        scale.stored(68.0, 480, 1_700_000_000L, 2);
        scale.stored(68.4, 490, 1_700_086_400L, 1);
        scale.result(70.5, 500, 72);
        // Lets the posted callbacks run before the events list is checked.
        TestSdk.idle(100);

        assertEquals(Arrays.asList("connecting", "connected", "services", "electric 80", "state 5", "state 6", "weight 70.2",
                "weight 70.3", "state 7", "weight 70.5", "stored 2", "state 9", "data"), events);
        // Sun 2003, male 175 cm, 70.5 kg, 500 ohm: fat-free mass 57.46 kg
        assertEquals(70.5, data.getWeight(), 1e-9);
        // 70.5 / 1.75² = 70.5 / 3.0625 = 23.02, shown to one decimal as 23.0.
        assertEquals(23.0, data.getBmi(), 1e-9);
        // (70.5 - 57.46) / 70.5 = 13.04 / 70.5 = 18.5 %.
        assertEquals(18.5, data.getBodyFat(), 1e-9);
        assertEquals(72, data.getHeartRate());
        assertEquals(68.4, stored.get(1).getWeight(), 1e-9);
        assertEquals(1_700_000_000_000L, stored.get(0).getMeasureTime().getTime());
        // A stored record has no user yet, so no scale data can be generated until setUser is
        // called.
        assertNull(stored.get(0).generateScaleData());
        stored.get(0).setUser(user);
        // 68.0 / 3.0625 = 22.20, so 22.2.
        assertEquals(22.2, stored.get(0).generateScaleData().getBmi(), 1e-9);
        // written back: the level command, and the model id the scale asked for
        assertEquals(Arrays.asList(185, 2, 230, 2), Arrays.asList(scale.bodyfat10, scale.bodyfatLevel, scale.bmi10, scale.bmiLevel));
        assertTrue(scale.writtenTo.contains(ScaleBleManager.MODEL_WRITE));
    }

    @Test
    public void disconnectByDeviceAndByMac() {
        QNBleDevice device = device(100, 0);
        connect(device);
        events.clear();
        code[0] = -1;
        // The "disconnected" event arrives within the first 100 ms, but the callback is still -1
        // then; 0 arrives only after a second wait.
        api.disconnectDevice(device, result);
        TestSdk.idle(100);
        assertEquals(Arrays.asList("disconnected"), events);
        assertEquals(-1, code[0]);
        TestSdk.idle(100);
        assertEquals(0, code[0]);

        connect(device);
        // A mac that matches no connected device fails at once with an illegal argument error,
        // without any wait.
        api.disconnectDevice("C8:47:8C:00:00:99", result);
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code[0]);
        events.clear();
        code[0] = -1;
        // Disconnecting by the connected device's mac string behaves like disconnecting by the
        // device object.
        api.disconnectDevice(MAC, result);
        TestSdk.idle(200);
        assertEquals(Arrays.asList("disconnected"), events);
        assertEquals(0, code[0]);
    }

    @Test
    public void connectErrors() {
        QNBleDevice device = device(100, 0);
        api.connectDevice(null, user, result);
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code[0]);
        api.connectDevice(api.buildFlutterDevice("0A0B", null), user, result);
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code[0]);
        api.setDataListener(null);
        api.connectDevice(device, user, result);
        assertEquals(ERROR_MISS_DATA_LISTENER.getCode(), code[0]);
        api.setDataListener(new Recorder());
        // SLIM with LOSE_FAT is the pair AlgorithmMatcher's table maps to -1.
        api.connectDevice(device, new QNUser().create("u2", 175, "male", new Date(0), 0, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, 0, 0, 0, null), result);
        assertEquals(ERROR_USER_SHAPE_GOAL_TYPE.getCode(), code[0]);
        shadowOf(AdvertisingScale.adapter()).setEnabled(false);
        api.connectDevice(device, user, result);
        assertEquals(ERROR_BLUETOOTH_CLOSED.getCode(), code[0]);
        QNBleApi.sdkInitialized = false;
        api.connectDevice(device, user, result);
        assertEquals(ERROR_NOT_INIT_SDK.getCode(), code[0]);
    }

    @Test
    public void connectDeviceSetWiFiSendsTheNetworkAndReportsItsStates() {
        QNWiFiConfig wifi = wifi("HomeNet", "secret123");
        api.connectDeviceSetWiFi(device(130, 0), user, wifi, result);
        assertEquals(0, code[0]);
        QnBleScale scale = accept();
        // A longer wait so the network exchange and its two state changes can finish.
        TestSdk.idle(2000);
        assertEquals("HomeNet", scale.ssid);
        assertEquals("secret123", scale.pwd);
        // Index 3 skips "connecting", "connected" and "services".
        assertEquals(Arrays.asList("state 10", "state 11"), events.subList(3, events.size()));

        // An empty SSID fails checkSSIDVail.
        api.connectDeviceSetWiFi(device(130, 0), user, wifi("", "secret123"), result);
        assertEquals(ERROR_WIFI_PARAMS.getCode(), code[0]);
        // "short" is 5 bytes, below the 8-byte minimum that checkPWDVail enforces.
        api.connectDeviceSetWiFi(device(130, 0), user, wifi("HomeNet", "short"), result);
        assertEquals(ERROR_WIFI_PARAMS.getCode(), code[0]);
        // Reset so that a code left over from an earlier call cannot satisfy the next assert.
        code[0] = -1;
        api.connectDeviceSetWiFi(device(140, 0), user, wifi, result);
        assertEquals(ERROR_DEVICE_TYPE.getCode(), code[0]);
        code[0] = -1;
        // Only category 130 is accepted for setting a network; 140 and 100 are both rejected as
        // the wrong device type.
        api.connectDeviceSetWiFi(device(100, 0), user, wifi, result);
        assertEquals(ERROR_DEVICE_TYPE.getCode(), code[0]);
    }

    @Test
    public void heightScaleConnectsAndMeasures() {
        QnBleScale scale = connect(device(160, 0));
        // no resistance (shoes on): no body fat, and the scale is told level 1
        scale.result(80.0, 0, 0);
        TestSdk.idle(100);
        assertEquals(Arrays.asList("connecting", "connected", "services", "state 9", "data"), events);
        // 80.0 / 3.0625 = 26.12, so 26.1, which is sent back as bmi10 261.
        assertEquals(26.1, data.getBmi(), 1e-9);
        assertEquals(0, data.getBodyFat(), 1e-9);
        assertEquals(Arrays.asList(0, 1, 261, 3), Arrays.asList(scale.bodyfat10, scale.bodyfatLevel, scale.bmi10, scale.bmiLevel));
    }

    @Test
    public void protocolHandlerDecodesFedBytesAndWritesThroughTheDelegate() {
        List<String> writes = new ArrayList<>();
        // The delegate lambda is created before the scale exists, so it reaches the scale through
        // this array.
        QnBleScale[] scale = new QnBleScale[1];
        QNBleProtocolHandler handler = api.buildProtocolHandler(device(100, 0), user, (service, characteristic, bytes) -> {
            writes.add(characteristic);
            scale[0].onWrite(UUID.fromString(characteristic), bytes);
        }, result);
        assertEquals(0, code[0]);
        // send is overridden so the scale's frames go into the handler instead of over a radio
        // link.
        scale[0] = new QnBleScale(MAC, 80) {
            @Override
            public void send(byte[] frame) {
                handler.onGetBleData(ScaleBleManager.SERVICE.toString(), ScaleBleManager.MEASURE.toString(), frame);
            }
        };
        scale[0].info(false, false);
        // The battery byte 80 comes out as "electric 80".
        handler.onGetBleData(ScaleBleManager.BATTERY_SERVICE.toString(), ScaleBleManager.BATTERY_LEVEL.toString(), new byte[]{80});
        scale[0].result(70.5, 500, 72);
        TestSdk.idle(100);

        // No connection events are reported, because the link belongs to the app and not to the
        // SDK.
        assertEquals(Arrays.asList("state 5", "electric 80", "state 9", "data"), events);
        assertEquals(18.5, data.getBodyFat(), 1e-9);
        // Exactly one write reaches the scale, on SCALE_WRITE.
        assertEquals(Arrays.asList(ScaleBleManager.SCALE_WRITE.toString()), writes);
        assertEquals(185, scale[0].bodyfat10);
    }

    @Test
    public void protocolHandlerArgumentErrors() {
        QNBleDevice device = device(100, 0);
        QNBleProtocolDelegate delegate = (s, c, b) -> { };
        // Each missing argument returns a null handler and sets the illegal argument code; the
        // missing listener and the init check come after.
        assertNull(api.buildProtocolHandler(null, user, delegate, result));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code[0]);
        assertNull(api.buildProtocolHandler(device, null, delegate, result));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code[0]);
        assertNull(api.buildProtocolHandler(device, user, null, result));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code[0]);
        api.setDataListener(null);
        assertNull(api.buildProtocolHandler(device, user, delegate, result));
        assertEquals(ERROR_MISS_DATA_LISTENER.getCode(), code[0]);
        QNBleApi.sdkInitialized = false;
        assertNull(api.buildProtocolHandler(device, user, delegate, result));
        assertEquals(ERROR_NOT_INIT_SDK.getCode(), code[0]);
    }

    private QNBleDevice device(int category, int flags) {
        // Builds a real advertisement record with the given category and flags, so buildDevice
        // parses it the way it would parse a scan.
        byte[] record = new AdvertisingScale(MAC, "QN-Scale", category, 0x0A0B).flags(flags).record(new byte[0]);
        return api.buildDevice(AdvertisingScale.adapter().getRemoteDevice(MAC), -60, record, result);
    }

    private QnBleScale connect(QNBleDevice device) {
        api.connectDevice(device, user, result);
        // 0 means the connect request was accepted.
        assertEquals(0, code[0]);
        return accept();
    }

    private QnBleScale accept() {
        // The 80 passed here is what shows up as "electric 80" in the events.
        QnBleScale scale = new QnBleScale(MAC, 80);
        // True when the scale took the connection the API had started.
        assertTrue(scale.accept());
        TestSdk.idle(100);
        return scale;
    }

    private static QNWiFiConfig wifi(String ssid, String pwd) {
        QNWiFiConfig config = new QNWiFiConfig();
        config.setSsid(ssid);
        config.setPwd(pwd);
        return config;
    }

    /**
     * Implements both listeners. It stores the last scale data and the last stored list for the
     * asserts; scale events are ignored and never enter the events list.
     */
    private class Recorder implements QNBleConnectionChangeListener, QNScaleDataListener {
        public void onConnecting(QNBleDevice d) {
            events.add("connecting");
        }

        public void onConnected(QNBleDevice d) {
            events.add("connected");
        }

        public void onServiceSearchComplete(QNBleDevice d) {
            events.add("services");
        }

        public void onDisconnecting(QNBleDevice d) {
            events.add("disconnecting");
        }

        public void onDisconnected(QNBleDevice d) {
            events.add("disconnected");
        }

        public void onConnectError(QNBleDevice d, int errorCode) {
            events.add("error " + errorCode);
        }

        public void onGetUnsteadyWeight(QNBleDevice d, double weight) {
            events.add("weight " + weight);
        }

        public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) {
            events.add("data");
            data = scaleData;
        }

        public void onGetStoredScale(QNBleDevice d, CopyOnWriteArrayList<QNScaleStoreData> list) {
            events.add("stored " + list.size());
            stored = list;
        }

        public void onGetElectric(QNBleDevice d, int electric) {
            events.add("electric " + electric);
        }

        public void onScaleStateChange(QNBleDevice d, int status) {
            events.add("state " + status);
        }

        public void onScaleEventChange(QNBleDevice d, int scaleEvent) {
        }
    }
}
