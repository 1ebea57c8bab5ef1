/*
 * Drives WSP scales (category 140) through QNBleApi against WspScale objects and checks the
 * listener calls and their order, the bytes written per characteristic, and the user table, Wi-Fi
 * fields or location each scale ends up with. Every connection goes through connect, which checks
 * the callback's code, lets the scale accept, clears events and runs 100 ms of main-looper work.
 * Longer idles let the delayed Wi-Fi and user steps finish. Recorder turns listener calls into
 * strings, so expected sequences are plain string lists.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.ble.WspBleServiceManager;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNWspScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdvertisingScale;
import standin.WspScale;

/**
 * WSP scales (type 140) through QNBleApi against the WspScale stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WspScaleTest {
    private static final String MAC = "C8:47:8C:00:01:40";
    private static final int BOW = 4;

    private QNBleApi api;
    /**
     * Listener calls as strings in arrival order; connect clears it, so tests compare what
     * followed the last connection.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * connect clears this, but connectWspDeviceErrors gathers all eight codes within one test.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback result = (c, m) -> codes.add(c);
    private final QNResultCallback built = (c, m) -> { };
    private QNScaleData data;
    private CopyOnWriteArrayList<QNScaleStoreData> stored;

    @Before
    public void setUp() {
        // Clearing WspBleServiceManager's singleton and the shared delete-user setting keeps a
        // connection or delete list from an earlier test out of this one.
        TestSdk.setStatic(WspBleServiceManager.class.getName(), "instance", null);
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
        api = TestSdk.initialisedApi();
        api.setDataListener(new Recorder());
    }

    @Test
    public void newUserRegistersIsMeasuredAndGetsTheOfflineRecordsOnDrop() {
        // Index 0 with regist set registers a new user under secret 1234, and the scale gives it
        // index 1.
        QNWspConfig config = config(user(0, 1234, null));
        config.setRegist(true);
        WspScale scale = new WspScale(MAC, false);
        scale.offline(68.4, 480, 0xFF, 2023);
        connect(device(0), config, scale);
        // 1234 is 0x04D2, so the secret goes out low byte first, D2 04, after 0x01.
        assertTrue(wrote(scale, WspBleManager.USER_CONTROL_POINT, 0x01, 0xD2, 0x04));
        assertEquals(Arrays.asList("event 4", "registered 1", "event 6"), events);
        assertEquals(Integer.valueOf(1234), scale.users.get(1));

        scale.measure(70.5, 500, 1);
        scale.drop();
        TestSdk.idle(100);
        // The three connection events come first, so the measurement and the stored list sit at
        // positions 3 and 4.
        assertEquals(Arrays.asList("data", "stored 1"), events.subList(3, 5));
        assertEquals(70.5, data.getWeight(), 1e-9);
        // The stored record is the one queued with offline before connecting, not the live 70.5
        // reading.
        assertEquals(68.4, stored.get(0).getWeight(), 1e-9);
        assertFalse(stored.get(0).isUserMatched());
    }

    @Test
    public void knownUserIsVisitedOrRefusedAndChangedInfoIsSynced() {
        WspScale scale = scale(3, 1234);
        connect(device(0), config(user(3, 1234, null)), scale);
        // A scale already holding index 3 under secret 1234 gives only event 6, with no
        // registration.
        assertEquals(Arrays.asList("event 6"), events);

        QNWspConfig change = config(user(3, 1234, null));
        change.setChange(true);
        scale = scale(3, 1234);
        connect(device(0), change, scale);
        assertEquals(Arrays.asList("event 6", "event 10"), events);
        // change sends the user's height 175 and "male", which the scale holds as gender 0, and
        // adds event 10.
        assertEquals(175, scale.height);
        assertEquals(0, scale.gender);

        scale = scale(3, 1234);
        scale.refuse = true;
        connect(device(0), change, scale);
        // The same change config on a refusing scale yields events 7 and 11 instead.
        assertEquals(Arrays.asList("event 7", "event 11"), events);
    }

    @Test
    public void connectDeviceSyncsAVisitorWhoIsMeasured() {
        WspScale scale = new WspScale(MAC, false);
        api.connectDevice(device(0), user(0, 0, null), result);
        assertTrue(scale.accept());
        TestSdk.idle(100);
        assertEquals(Arrays.asList("event 6", "event 10"), events);
        // The user has index 0 and secret 0, yet the write carries index 170 and key 0x270F (9999,
        // low byte first), and the readings below use index 170 to match.
        assertTrue(wrote(scale, WspBleManager.USER_CONTROL_POINT, 0x02, 170, 0x0F, 0x27));
        scale.weight(70.4, 170);
        scale.measure(70.5, 500, 170);
        TestSdk.idle(100);
        assertEquals(Arrays.asList("weight 70.4", "data"), events.subList(2, 4));
    }

    @Test
    public void wifiAndPendingDeletesReachTheScaleOnceAfterReady() {
        QNWspConfig config = wifi(config(null));
        config.setDeleteUsers(Arrays.asList(2, 5));
        WspScale scale = scale(2, 1);
        scale.users.put(5, 2);
        scale.users.put(6, 3);
        connect(device(0), config, scale);
        // Right after connecting no Wi-Fi field has been written; the fields arrive within the
        // next two seconds.
        assertEquals(null, scale.ssid);
        TestSdk.idle(2000);
        assertEquals(Arrays.asList("event 8", "event 1", "event 2"), events);
        assertEquals(Arrays.asList("HomeNet", "secret123", "http://data.example", "http://ota.example", "0123456789abcdef"),
                Arrays.asList(scale.ssid, scale.pwd, scale.dataUrl, scale.otaUrl, scale.key));
        // Indexes 2 and 5 were in the delete list, so only 6 survives.
        assertEquals(Collections.singleton(6), scale.users.keySet());

        config.setDeleteUsers(null);
        scale = new WspScale(MAC, false);
        scale.wifiFails = true;
        // Same Wi-Fi config, no deletes, and a scale set to fail Wi-Fi: events 1 and 3 replace 1
        // and 2.
        connect(device(0), config, scale);
        TestSdk.idle(2000);
        assertEquals(Arrays.asList("event 1", "event 3"), events);
    }

    @Test
    public void withANetworkTheUserIsSyncedWhenTheBowModuleIsReadyOrAfterTheNetwork() {
        QNWspConfig config = wifi(config(user(3, 1234, null)));
        connect(device(BOW), config, scale(true, 3, 1234));
        // With the BOW flag, event 6 comes at connection, before the network events.
        assertEquals(Arrays.asList("event 6"), events);
        TestSdk.idle(2000);
        assertEquals(Arrays.asList("event 6", "event 1", "event 2"), events);

        connect(device(0), config, scale(3, 1234));
        // Without the flag, nothing arrives in the first 100 ms and event 6 follows events 1 and
        // 2.
        assertEquals(Collections.emptyList(), events);
        TestSdk.idle(2000);
        assertEquals(Arrays.asList("event 1", "event 2", "event 6"), events);
    }

    @Test
    public void bowScaleGetsItsLocationIndicatorsAndReportsItsSerialNumber() {
        QNIndicateConfig indicators = new QNIndicateConfig();
        indicators.setShowBodyFat(true);
        QNWspConfig config = config(user(3, 1234, indicators));
        config.setLongitude("113.94234567");
        config.setLatitude("-22.5");
        config.setReadSN(true);
        WspScale scale = scale(true, 3, 1234);
        connect(device(BOW), config, scale);
        // Coordinates keep six decimals: 113.94234567 rounds to 113.942346 and -22.5 becomes
        // -22.500000.
        assertEquals("113.942346,-22.500000", scale.location);
        assertEquals(Arrays.asList("sn SN20240601", "location true", "event 6"), events);
        assertTrue(wrote(scale, WspBleManager.VENDOR, 0x04, 2, 0, 2));
    }

    @Test
    public void connectWspDeviceErrors() {
        // Category 100 is not a WSP device, hence ERROR_DEVICE_TYPE.
        QNBleDevice plain = api.buildDevice(AdvertisingScale.adapter().getRemoteDevice(MAC), -60,
                new AdvertisingScale(MAC, "Scale", 100, 0x0A0B).record(new byte[0]), built);
        api.connectWspDevice(plain, config(user(3, 1234, null)), result);
        QNWspConfig both = config(user(3, 1234, null));
        both.setRegist(true);
        both.setChange(true);
        api.connectWspDevice(device(0), both, result);
        // Secret 10000 is refused for registration, while 1234 is accepted elsewhere; index 9
        // below is refused, though 0 and 3 are accepted elsewhere.
        QNWspConfig secret = config(user(0, 10000, null));
        secret.setRegist(true);
        api.connectWspDevice(device(0), secret, result);
        api.connectWspDevice(device(0), config(user(9, 1234, null)), result);
        QNWspConfig wifi = config(null);
        // Three configs are all illegal: an empty Wi-Fi config, then one with only an SSID and
        // data URL, then one that adds an OTA URL and a 15-character key. None of them has a
        // password, while wifi() sets one and a 16-character key.
        wifi.setWifiConfig(new QNWiFiConfig());
        api.connectWspDevice(device(0), wifi, result);
        wifi.getWifiConfig().setSsid("HomeNet");
        wifi.setDataUrl("http://data.example");
        api.connectWspDevice(device(0), wifi, result);
        wifi.setOtaUrl("http://ota.example");
        wifi.setEncryption("0123456789abcde");
        api.connectWspDevice(device(0), wifi, result);
        QNWspConfig place = config(null);
        place.setLongitude("181");
        place.setLatitude("20");
        // Longitude 181 on a BOW device is refused as well.
        api.connectWspDevice(device(BOW), place, result);
        int illegal = ERROR_ILLEGAL_ARGUMENT.getCode();
        // codes is never cleared here, so it holds one code per call in order; none is 0, so no
        // scale is needed.
        assertEquals(Arrays.asList(ERROR_DEVICE_TYPE.getCode(), illegal, ERROR_WSP_USER_SECRET.getCode(),
                ERROR_WSP_USER_INDEX.getCode(), illegal, illegal, illegal, illegal), codes);
    }

    @Test
    public void commandBroadcastsReachTheScaleOnlyWhileConnected() {
        WspScale scale = scale(3, 1234);
        connect(device(0), config(user(3, 1234, null)), scale);
        VisitUser visit = new VisitUser();
        visit.setUserIndex(Integer.valueOf(2));
        visit.setKey(77);
        // Each command is a local broadcast keyed by extra_wsp_cmd_type. The writes below pair 801
        // with 4321 (0x10E1, sent E1 10), 802 with index 2 and key 77 sent as two bytes, 813 with
        // the delete list, and 818 with 72.5, whose 0x1C 0x52 is 7250.
        command(new Intent().putExtra("extra_wsp_cmd_type", 818).putExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 72.5));
        command(new Intent().putExtra("extra_wsp_cmd_type", 801).putExtra("extra_type_user_register", 4321));
        command(new Intent().putExtra("extra_wsp_cmd_type", 802).putExtra("extra_type_user_visit", visit));
        command(new Intent().putExtra("extra_wsp_cmd_type", 813)
                .putParcelableArrayListExtra("extra_type_user_list_delete", new ArrayList<>(Arrays.asList(visit))));
        assertTrue(wrote(scale, WspBleManager.USER_CONTROL_POINT, 0x01, 0xE1, 0x10));
        assertTrue(wrote(scale, WspBleManager.USER_CONTROL_POINT, 0x02, 2, 77, 0));
        assertTrue(wrote(scale, WspBleManager.USER_CONTROL_POINT, 0x03));
        assertTrue(wrote(scale, WspBleManager.VENDOR, 0x0A, 3, 3, 0x1C, 0x52));

        scale.drop();
        TestSdk.idle(100);
        int writes = scale.written.size();
        command(new Intent().putExtra("extra_wsp_cmd_type", 801).putExtra("extra_type_user_register", 4321));
        assertEquals(writes, scale.written.size());
    }

    private void command(Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so the idle is what runs the
        // receiver and its writes.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent.setAction("action_send_wsp_cmd"));
        TestSdk.idle(100);
    }

    private static boolean wrote(WspScale scale, UUID characteristic, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so 0xD2 and similar values can be given as plain
            // ints.
            expected[i] = (byte) bytes[i];
        }
        // Any matching write counts, at any position and however often it repeats; written and
        // writtenTo are read as parallel lists.
        for (int i = 0; i < scale.written.size(); i++) {
            if (scale.writtenTo.get(i).equals(characteristic) && Arrays.equals(expected, scale.written.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static WspScale scale(int index, int code) {
        return scale(false, index, code);
    }

    private static WspScale scale(boolean bow, int index, int code) {
        WspScale scale = new WspScale(MAC, bow);
        scale.users.put(index, code);
        return scale;
    }

    private void connect(QNBleDevice device, QNWspConfig config, WspScale scale) {
        codes.clear();
        api.connectWspDevice(device, config, result);
        // The callback must already have reported 0 before the scale accepts the link.
        assertEquals(Arrays.asList(0), codes);
        assertTrue(scale.accept());
        // Clearing after accept drops anything reported up to then, so the lists compared later
        // hold only what the 100 ms of looper work produces.
        events.clear();
        TestSdk.idle(100);
    }

    private QNBleDevice device(int flags) {
        // Category 140, model 0x0A0B, the given flags byte and no payload, turned into a device at
        // RSSI -60.
        byte[] record = new AdvertisingScale(MAC, "WSP", 140, 0x0A0B).flags(flags).record(new byte[0]);
        return api.buildDevice(AdvertisingScale.adapter().getRemoteDevice(MAC), -60, record, built);
    }

    private QNUser user(int index, int secret, QNIndicateConfig indicators) {
        // Every test user is 175 tall and "male"; only index, secret and indicators vary.
        return api.buildUser("u1", 175, "male", new Date(0), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, index, secret,
                indicators, built);
    }

    private static QNWspConfig wifi(QNWspConfig config) {
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("HomeNet");
        wifi.setPwd("secret123");
        config.setWifiConfig(wifi);
        config.setDataUrl("http://data.example");
        config.setOtaUrl("http://ota.example");
        config.setEncryption("0123456789abcdef");
        return config;
    }

    private static QNWspConfig config(QNUser user) {
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user);
        return config;
    }

    private class Recorder implements QNWspScaleDataListener {
        public void wspRegisterUserComplete(QNBleDevice d, QNUser user) {
            events.add("registered " + user.getIndex());
        }

        public void wspLocationSyncStatus(QNBleDevice d, boolean success) {
            events.add("location " + success);
        }

        public void wspReadSnComplete(QNBleDevice d, String sn) {
            events.add("sn " + sn);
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

        /**
         * onGetElectric and onScaleStateChange record nothing, so expected lists never contain
         * them.
         */
        public void onGetElectric(QNBleDevice d, int electric) {
        }

        public void onScaleStateChange(QNBleDevice d, int status) {
        }

        public void onScaleEventChange(QNBleDevice d, int scaleEvent) {
            events.add("event " + scaleEvent);
        }
    }
}
