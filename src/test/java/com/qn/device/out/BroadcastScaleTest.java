/*
 * Tests broadcast body scales from connection to reported data, using the test SDK's advertising
 * scale to feed advertisement payloads into the SDK. Each test first connects through
 * connectDevice, then advertises packets built by packet. It checks what the SDK's listeners
 * received, which the setUp proxy records as short strings in events. It also reads the phone's
 * own reply, taken from the adapter's last advertising data. setUp clears the measurer singleton
 * and the scale-info listener, so no measurement state or listener survives from an earlier test.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;

import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.measure.broadcast.BroadcastScaleMeasurer;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdvertisingScale;

/**
 * Broadcast body scales measured through connectDevice, the phone's answers, discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScaleTest {
    // The phone 11:22:33:44:55:66 as a scale names it (last three bytes reversed).
    private static final int PHONE = 0x665544;
    /**
     * Each listener call as a short string, in arrival order; tests compare the whole list, so a
     * missing or extra callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One-element array so the connectDevice lambda can store its result code; -1 until the
     * callback runs.
     */
    private final int[] code = {-1};
    private Application app;
    private QNBleApi api;
    private QNScaleData data;
    private List<QNScaleStoreData> stored;

    @Before
    public void setUp() throws Exception {
        app = TestSdk.phone();
        // Clears the measurer's singleton so a measurement still held from an earlier test cannot
        // answer or report in this one.
        TestSdk.setStatic(BroadcastScaleMeasurer.class.getName(), "instance", null);
        // One test installs a scale-info listener, so it is removed here to keep it from seeing
        // later tests' packets.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(null);
        // This address is the phone identity the QS1 packets must carry in bytes 7–9 for data to
        // be accepted, and it is the last six bytes of every answer.
        shadowOf(AdvertisingScale.adapter()).setAddress("11:22:33:44:55:66");
        api = TestSdk.connectableApi();
        // One proxy implements all three listener interfaces; the first argument is the device, so
        // weights and data come from a[1]. Unlisted callbacks fall to default and are not
        // recorded.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{QNScaleDataListener.class,
                QNBleConnectionChangeListener.class, QNBleDeviceDiscoveryListener.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "onGetUnsteadyWeight": events.add("weight " + a[1]); break;
                case "onGetScaleData": data = (QNScaleData) a[1]; events.add("data " + data.getWeight()); break;
                case "onGetStoredScale": stored = (List<QNScaleStoreData>) a[1]; events.add("stored " + stored.size()); break;
                case "onConnected": events.add("connected"); break;
                case "onDisconnected": events.add("disconnected"); break;
                case "onDeviceDiscover": events.add("found " + ((QNBleDevice) a[0]).getMac()); break;
                default: break;
            }
            return null;
        });
        api.setBleConnectionChangeListener((QNBleConnectionChangeListener) recorder);
        api.setDataListener((QNScaleDataListener) recorder);
        api.setBleDeviceDiscoveryListener((QNBleDeviceDiscoveryListener) recorder);
    }

    /** A payload from byte [4]: weight, status, unit kg, 500 ohm, measure code, paired phone, versions, stored record. */
    static byte[] packet(int weight, int status, int measureCode, int phone, int index, int left, long seconds) {
        // Weight and seconds are big-endian. For example, 7020 gives 0x1B, 0x6C, and 0x01F4 is
        // 500. Byte [3] is left 0 here; the unit test overwrites it with 2 and 3.
        return new byte[]{(byte) (weight >> 8), (byte) weight, (byte) status, 0, 0x01, (byte) 0xF4, (byte) measureCode,
                (byte) (phone >> 16), (byte) (phone >> 8), (byte) phone, 1, 1, (byte) index, (byte) left,
                (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds};
    }

    private QNBleDevice connect(AdvertisingScale scale, String mac) {
        // The advertisement used to build the device carries phone FFFFFF, which marks a scale
        // with no paired phone. Any measurement packet comes later through seen.
        QNBleDevice device = api.buildDevice(AdvertisingScale.adapter().getRemoteDevice(mac), -60,
                scale.record(packet(0, 0, 0, 0xFFFFFF, 0, 0, 0)), (c, m) -> { });
        QNUser user = api.buildUser("u1", 175, "male", new java.util.Date(0), (c, m) -> { });
        // connectDevice reports through the callback; idle(0) runs the queued main-looper work
        // before the result code is checked as 0.
        api.connectDevice(device, user, (c, m) -> code[0] = c);
        TestSdk.idle(0);
        assertEquals(0, code[0]);
        return device;
    }

    private void seen(AdvertisingScale scale, byte[] payload) {
        // The SDK handles advertisements on the main looper, so nothing arrives in events until
        // the idle call runs.
        scale.advertise(payload);
        TestSdk.idle(0);
    }

    /** The phone's last advertisement, after the company id. */
    private byte[] answer() {
        // Returns null while the phone has not advertised, which the broadcast test allows for
        // scales that are never answered.
        AdvertiseData data = shadowOf(AdvertisingScale.adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        return data == null ? null : data.getManufacturerSpecificData().get(ScaleBleUtils.COMPANY_ID);
    }

    private BluetoothLeScanner scanner() {
        return AdvertisingScale.adapter().getBluetoothLeScanner();
    }

    /**
     * A QS1 scale holds a phone identity. Its packets are measured only when that identity is this
     * phone, and each packet gets a kind-2 answer echoing the reading.
     */
    @Test
    public void qs1ScaleMeasuresForItsPhoneAndIsAnswered() {
        String mac = "C1:00:00:00:01:24";
        AdvertisingScale qs1 = new AdvertisingScale(mac, "QS1", 124, 0x0124);
        assertEquals(124, connect(qs1, mac).getDeviceType());
        seen(qs1, packet(7020, 0x00, 1, PHONE, 0, 0, 0));
        // Answer: kind 2, the scale's mac, model id, unit kg, unsteady, nothing stored, the phone's mac
        assertArrayEquals(new byte[]{2, (byte) 0xC1, 0, 0, 0, 1, 0x24, 1, 0x24, 0, 0, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, answer());
        // The steady packet is sent twice, yet events shows a single "data 70.5", so a repeated
        // steady reading is reported once.
        seen(qs1, packet(7050, 0x01, 1, PHONE, 0, 0, 0));
        seen(qs1, packet(7050, 0x01, 1, PHONE, 0, 0, 0));
        // Byte [10] of the answer is the steadiness flag, 0 before and 1 once the steady reading
        // was seen.
        assertEquals(1, answer()[10]);
        // Another phone holds the scale: no data.
        seen(qs1, packet(8000, 0x00, 2, 0xCCBBAA, 0, 0, 0));
        // Status 0x02 packets carry a stored record: index 1 of a batch with 2 left, at
        // 1,700,000,000 s. Sending it twice still yields two records in total.
        seen(qs1, packet(6000, 0x02, 0, PHONE, 1, 2, 1_700_000_000L));
        seen(qs1, packet(6000, 0x02, 0, PHONE, 1, 2, 1_700_000_000L));
        // Byte [11] echoes the index of the last stored record taken: 1 here, then 2 after the
        // next packet.
        assertEquals(1, answer()[11]);
        seen(qs1, packet(6200, 0x02, 0, PHONE, 2, 1, 1_700_086_400L));
        assertEquals(2, answer()[11]);

        assertEquals(Arrays.asList("connected", "weight 70.2", "data 70.5", "stored 2"), events);
        assertTrue(data.getBodyFat() > 0);
        // Records arrive in batch order: index 2 (6200 → 62.0 kg) is second, and index 1's seconds
        // times 1000 give its millisecond time.
        assertEquals(62.0, stored.get(1).getWeight(), 1e-9);
        assertEquals(1_700_000_000_000L, stored.get(0).getMeasureTime().getTime());
    }

    /**
     * A QS1 scale's stored times are moved so the newest record lands on the phone's current time,
     * and the older record keeps its gap to it.
     */
    @Test
    public void qs1StoredRecordsAheadOfThePhoneAreShiftedToIt() {
        String mac = "C1:00:00:00:01:26";
        AdvertisingScale qs1 = new AdvertisingScale(mac, "QS1", 124, 0x0124);
        connect(qs1, mac);
        long now = System.currentTimeMillis() / 1000;
        // The scale's clock runs ten minutes ahead.
        seen(qs1, packet(6000, 0x02, 0, PHONE, 1, 2, now + 540));
        // The newest record is 600 s ahead, so both shift back 600 s: now+600 becomes now, and
        // now+540 becomes now-60. The 5000 ms tolerance covers the time the test takes to run.
        seen(qs1, packet(6200, 0x02, 0, PHONE, 2, 1, now + 600));
        assertEquals(now * 1000, stored.get(1).getMeasureTime().getTime(), 5000);
        assertEquals((now - 60) * 1000, stored.get(0).getMeasureTime().getTime(), 5000);
        // A later batch, after a live reading, brings only its own record, even at index 2 again.
        seen(qs1, packet(7000, 0x00, 2, PHONE, 0, 0, 0));
        // This index 2 follows a live reading, so it starts a fresh batch instead of being taken
        // as a repeat of the earlier index 2.
        seen(qs1, packet(6400, 0x02, 0, PHONE, 2, 1, now));
        assertEquals(1, stored.size());
        assertEquals(now * 1000, stored.get(0).getMeasureTime().getTime(), 5000);
    }

    /**
     * A packet naming another phone starts no measurement for this one; after disconnect, nothing
     * stays queued on the main looper.
     */
    @Test
    public void qs1HeldElsewhereStopsReadvertisingWhenTheMeasurementEnds() {
        String mac = "C1:00:00:00:01:27";
        AdvertisingScale qs1 = new AdvertisingScale(mac, "QS1", 124, 0x0124);
        QNBleDevice device = connect(qs1, mac);
        seen(qs1, packet(8000, 0x00, 2, 0xCCBBAA, 0, 0, 0));
        api.disconnectDevice(device, (c, m) -> { });
        // nothing is left to run: the 3 s re-advertise loop ended with the measurement
        TestSdk.idle(1000);
        // Duration.ZERO from the shadow looper means no task is scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Byte [3] of the payload is the scale's unit; the configured unit ST shapes the answer's unit
     * byte, and each packet's unit reaches the scale-info listener.
     */
    @Test
    public void qs1AnswerAndScaleInfoCarryUnits() {
        List<Integer> units = new ArrayList<>();
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(info -> units.add(info.getScaleUnit()));
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_ST);
        String mac = "C1:00:00:00:01:25";
        AdvertisingScale qs1 = new AdvertisingScale(mac, "QS1", 124, 0x0124);
        connect(qs1, mac);
        byte[] jin = packet(7020, 0x00, 1, PHONE, 0, 0, 0);
        // Overwrites the unit byte built by packet (0, kg) with 2, the jin unit per the assertion
        // below.
        jin[3] = 2;
        seen(qs1, jin);
        // st asked, but this scale has no st: lb
        assertEquals(1, answer()[9]);
        byte[] st = packet(7020, 0x04, 1, PHONE, 0, 0, 0);
        st[3] = 3;
        seen(qs1, st);
        // With the scale reporting st (byte [3] = 3, status 0x04), the answer carries 3 in byte
        // [9].
        assertEquals(3, answer()[9]);
        // the scale's unit as the SDK's flag: jin, then st
        assertEquals(Arrays.asList(4, 8), units);
    }

    /**
     * Runs the same readings through three broadcast scale formats, covering both old and new
     * format for category 120.
     */
    @Test
    public void broadcastScalesMeasureUntilSilentOrDisconnected() {
        // old format 120 (0.1 kg), new format 120 (flag, 0.01 kg), category 122 (0.01 kg)
        int[][] cases = {{120, 0, 705}, {120, ScaleBleUtils.FLAG_NEW_BROADCAST, 7050}, {122, 0, 7050}};
        for (int[] c : cases) {
            events.clear();
            // The MAC is built from category and flag, e.g. category 120 with flag 0 gives
            // C1:00:00:00:78:00, so each case is a separate device.
            String mac = String.format("C1:00:00:00:%02X:%02X", c[0], c[1]);
            AdvertisingScale scale = new AdvertisingScale(mac, "BS", c[0], 0x0120).flags(c[1]);
            QNBleDevice device = connect(scale, mac);
            // The first packet is 1% lighter and unsteady: 705 - 7 = 698 gives 69.8 kg at 0.1 kg,
            // and 7050 - 70 = 6980 gives 69.8 kg at 0.01 kg.
            seen(scale, packet(c[2] - c[2] / 100, 0x00, 1, 0xFFFFFF, 0, 0, 0));
            seen(scale, packet(c[2], 0x01, 1, 0xFFFFFF, 0, 0, 0));
            seen(scale, packet(c[2], 0x01, 1, 0xFFFFFF, 0, 0, 0));
            // Only a QS1 scale is answered (kind 2); these pair with no phone.
            assertTrue(answer() == null || answer()[0] == 1);
            // Category 120 ends by itself: after 4990 ms of silence it is still connected (three
            // events), and 10 ms more brings the disconnect. The other cases end only when
            // disconnectDevice is called.
            if (c[0] == 120) {
                TestSdk.idle(4990);
                assertEquals(3, events.size());
                TestSdk.idle(10);
            } else {
                api.disconnectDevice(device, (x, m) -> { });
                TestSdk.idle(0);
            }
            assertEquals(Arrays.asList("connected", "weight 69.8", "data 70.5", "disconnected"), events);
            // Whichever way the measurement ends, it leaves no LE scan callback registered.
            assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        }
    }

    /**
     * With enhanced broadcast on, discovery makes the phone advertise a kind-1 packet with the
     * configured unit. QS1 scales holding another phone are not reported; free ones and this
     * phone's are.
     */
    @Test
    public void discoveryAdvertisesEnhancedAndHidesQs1PairedElsewhere() {
        // Enhanced broadcast and the lb unit are set before discovery starts, so the first
        // advertisement already carries them.
        api.getConfig().setEnhanceBleBroadcast(true);
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_LB);
        api.startBleDeviceDiscovery((c, m) -> { });
        TestSdk.idle(0);
        // kind 1, any scale, model 0000, unit lb
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 1}, answer());
        new AdvertisingScale("C1:00:00:00:02:01", "QS1", 124, 0x0124).advertise(packet(0, 0, 0, 0xCCBBAA, 0, 0, 0));
        new AdvertisingScale("C1:00:00:00:02:02", "QS1", 124, 0x0124).advertise(packet(0, 0, 0, PHONE, 0, 0, 0));
        new AdvertisingScale("C1:00:00:00:02:03", "QS1", 124, 0x0124).advertise(packet(0, 0, 0, 0xFFFFFF, 0, 0, 0));
        // One idle processes all three advertisements; only the CCBBAA scale, which holds another
        // phone, is missing from events.
        TestSdk.idle(0);
        assertEquals(Arrays.asList("found C1:00:00:00:02:02", "found C1:00:00:00:02:03"), events);
    }
}
