package standin;

import static com.dravanex.scale.wsp.ble.WspBleManager.*;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a WSP scale (type 140) over Robolectric's GATT: the Weight Scale Profile's services
 * and the vendor characteristic in WspDecoderAdapter's layouts. It keeps users 1..8 (index to
 * consent code; 170 is the visitor), answers the control point, keeps the user data, network, and
 * location the phone wrote, sends its offline records once the phone set its time, and measures.
 * Answers go out on the main looper, after the phone's write.
 */
public class WspScale extends GattScale {
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private final boolean bow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> offline = new ArrayList<>();
    public final TreeMap<Integer, Integer> users = new TreeMap<>();
    public int consented;
    public int height = -1;
    public int gender = -1;
    public boolean refuse;
    public boolean wifiFails;
    public String ssid, pwd, dataUrl, otaUrl, key, location;

    public WspScale(String mac, boolean bow) {
        super(mac);
        this.bow = bow;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    @Override
    protected List<BluetoothGattService> services() {
        // Both features: resolution code 6, 0.01 kg.
        BluetoothGattCharacteristic weightFeature = characteristic(WEIGHT_FEATURE, 0);
        weightFeature.setValue(new byte[]{6 << 3, 0, 0, 0});
        BluetoothGattCharacteristic bodyFeature = characteristic(BODY_FEATURE, 0);
        bodyFeature.setValue(new byte[]{0, 6 << 3, 0, 0});
        return Arrays.asList(
                service(WEIGHT_SCALE_SERVICE, characteristic(WEIGHT_MEASUREMENT, INDICATE), weightFeature),
                service(BODY_COMPOSITION_SERVICE, characteristic(BODY_MEASUREMENT, INDICATE), bodyFeature),
                service(USER_DATA_SERVICE, characteristic(USER_CONTROL_POINT, INDICATE), characteristic(DATE_OF_BIRTH, 0),
                        characteristic(GENDER, 0), characteristic(HEIGHT, 0),
                        characteristic(DATABASE_INCREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)),
                service(CURRENT_TIME_SERVICE, characteristic(CURRENT_TIME, 0)),
                service(VENDOR_SERVICE, characteristic(VENDOR, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    /**
     * A body composition record: 0.01 kg weight, 0.1 ohm impedance, time stamp and user id.
     */
    private static byte[] record(double kg, int ohm, int userId, int year) {
        int w = (int) Math.round(kg * 100);
        int z = ohm * 10;
        return new byte[]{0x06, 0x06, (byte) 200, 0, (byte) year, (byte) (year >> 8), 6, 1, 8, 30, 0,
                (byte) userId, (byte) z, (byte) (z >> 8), (byte) w, (byte) (w >> 8)};
    }

    /**
     * A record measured while no phone was there, sent after the phone sets the time.
     */
    public void offline(double kg, int ohm, int userId, int year) {
        offline.add(record(kg, ohm, userId, year));
    }

    public void measure(double kg, int ohm, int userId) {
        notify(BODY_COMPOSITION_SERVICE, BODY_MEASUREMENT, record(kg, ohm, userId, Calendar.getInstance().get(Calendar.YEAR)));
    }

    public void weight(double kg, int userId) {
        int w = (int) Math.round(kg * 100);
        notify(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT, new byte[]{0x04, (byte) w, (byte) (w >> 8), (byte) userId});
    }

    private void vendor(byte cmd, byte... payload) {
        handler.post(() -> notify(VENDOR_SERVICE, VENDOR, WspDecoderAdapter.frame(cmd, payload)));
    }

    private void answer(int op, int result, int index) {
        handler.post(() -> notify(USER_DATA_SERVICE, USER_CONTROL_POINT, new byte[]{0x20, (byte) op, (byte) result, (byte) index}));
    }

    @Override
    protected void onWrite(UUID c, byte[] v) {
        // The written time itself is ignored and only releases the offline records (and READY when
        // bow is set), whose stamps stay fixed, unlike a Current Time Service, which sets the
        // device clock.
        if (CURRENT_TIME.equals(c)) {
            for (byte[] record : offline) {
                handler.post(() -> notify(BODY_COMPOSITION_SERVICE, BODY_MEASUREMENT, record));
            }
            offline.clear();
            if (bow) {
                vendor(WspDecoderAdapter.READY);
            }
        } else if (USER_CONTROL_POINT.equals(c)) {
            int code = v.length > 2 ? (v[v.length - 2] & 0xFF) | (v[v.length - 1] & 0xFF) << 8 : 0;
            if (v[0] == 0x01) {
                int index = 1;
                while (users.containsKey(index)) {
                    index++;
                }
                users.put(index, code);
                answer(1, 1, index);
            } else if (v[0] == 0x02) {
                int index = v[1] & 0xFF;
                boolean ok = !refuse && (index == 170 || Integer.valueOf(code).equals(users.get(index)));
                consented = ok ? index : 0;
                answer(2, ok ? 1 : 5, 0);
            } else if (v[0] == 0x03) {
                // Removes whichever user last consented and answers success even when none has
                // (consented is 0), whereas the User Data Service answers Delete User Data with
                // user not authorized when no user has given consent.
                users.remove(consented);
                answer(3, 1, 0);
            }
        } else if (HEIGHT.equals(c)) {
            height = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
        } else if (GENDER.equals(c)) {
            gender = v[0];
        } else if (DATABASE_INCREMENT.equals(c) && consented != 0) {
            handler.post(() -> notify(USER_DATA_SERVICE, DATABASE_INCREMENT, v));
        } else if (VENDOR.equals(c)) {
            String text = new String(v, 2, v.length - 2, StandardCharsets.UTF_8);
            switch (v[0]) {
                case WspDecoderAdapter.WIFI_SSID: ssid = text; break;
                case WspDecoderAdapter.WIFI_PASSWORD: pwd = text; break;
                case WspDecoderAdapter.DATA_URL: dataUrl = text; break;
                case WspDecoderAdapter.OTA_URL: otaUrl = text; break;
                case WspDecoderAdapter.WIFI_KEY:
                    key = text;
                    vendor(WspDecoderAdapter.WIFI_STATE, (byte) 0);
                    vendor(WspDecoderAdapter.WIFI_STATE, (byte) (wifiFails ? 2 : 1));
                    break;
                case WspDecoderAdapter.READ_SN:
                    // Always the same serial number, whatever scale this stands for.
                    vendor(WspDecoderAdapter.WIFI_MESSAGE, "SN20240601".getBytes(StandardCharsets.UTF_8));
                    break;
                case WspDecoderAdapter.LOCATION:
                    location = text;
                    vendor(WspDecoderAdapter.ANSWER, WspDecoderAdapter.LOCATION, (byte) 1);
                    break;
                case WspDecoderAdapter.DEFINED_DELETE:
                    for (int i = 2; i < v.length; i++) {
                        users.remove((int) v[i]);
                    }
                    vendor(WspDecoderAdapter.ANSWER, WspDecoderAdapter.DEFINED_DELETE, (byte) 1);
                    break;
                default:
                    break;
            }
        }
    }
}
