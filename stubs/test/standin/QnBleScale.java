package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dravanex.scale.measure.ble.ScaleBleManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a QN BLE body scale (also the dual-mode and height scales) over Robolectric's GATT:
 * it sends the frames of QNDecoderImpl's layout, answers the model id write with "model written"
 * and a WiFi frame with "joining" then "joined", and reads back the level and WiFi frames.
 */
public class QnBleScale extends GattScale {
    private final int battery;
    /** From the last level frame: body fat and BMI in tenths, and their levels. */
    public int bodyfat10, bodyfatLevel, bmi10, bmiLevel;
    public String ssid, pwd;

    public QnBleScale(String mac, int battery) {
        super(mac);
        this.battery = battery;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService qn = new BluetoothGattService(ScaleBleManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        qn.addCharacteristic(characteristic(ScaleBleManager.MEASURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        qn.addCharacteristic(characteristic(ScaleBleManager.SCALE_WRITE, 0));
        qn.addCharacteristic(characteristic(ScaleBleManager.BLE_WRITE, 0));
        qn.addCharacteristic(characteristic(ScaleBleManager.MODEL_WRITE, 0));
        BluetoothGattService bat = new BluetoothGattService(ScaleBleManager.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = characteristic(ScaleBleManager.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The battery level is fixed at construction and never changes or notifies on its own.
        level.setValue(new byte[]{(byte) battery});
        bat.addCharacteristic(level);
        return Arrays.asList(qn, bat);
    }

    /**
     * A frame out to the phone: notified over GATT, or to an app's own link when overridden.
     */
    public void send(byte[] frame) {
        notify(ScaleBleManager.SERVICE, ScaleBleManager.MEASURE, frame);
    }

    private void send(int... frame) {
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            value[i] = (byte) frame[i];
        }
        send(value);
    }

    public void info(boolean heartRate, boolean needsModel) {
        send(0x10, 2, 3, (heartRate ? 1 : 0) | (needsModel ? 2 : 0));
    }

    public void weighing(double kg, int stage) {
        int w = (int) Math.round(kg * 100);
        send(0x11, w >> 8, w, stage);
    }

    public void result(double kg, int resistance, int heartRate) {
        int w = (int) Math.round(kg * 100);
        send(0x12, w >> 8, w, resistance >> 8, resistance, heartRate);
    }

    public void stored(double kg, int resistance, long epochSeconds, int left) {
        int w = (int) Math.round(kg * 100);
        int t = (int) epochSeconds;
        send(0x13, w >> 8, w, resistance >> 8, resistance, t >>> 24, t >> 16, t >> 8, t, left);
    }

    /**
     * What the phone wrote; public so that an app's own link can hand writes on.
     */
    @Override
    public void onWrite(UUID characteristic, byte[] v) {
        if (v[0] == 0x20) {
            bodyfat10 = (v[1] & 0xff) << 8 | v[2] & 0xff;
            bodyfatLevel = v[3];
            bmi10 = (v[4] & 0xff) << 8 | v[5] & 0xff;
            bmiLevel = v[6];
        } else if (v[0] == 0x21) {
            int n = v[3];
            ssid = new String(v, 4, n, StandardCharsets.UTF_8);
            pwd = new String(v, 5 + n, v[4 + n], StandardCharsets.UTF_8);
            // Reports joining and then joined at once, whatever SSID and password were written: no
            // network is tried, so a failed join cannot happen with this scale.
            send(0x15, 0);
            send(0x15, 2);
        } else if (v[0] == 0x22) {
            send(0x14);
        }
    }
}
