package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Stand-in for a scale's radio: it advertises in the layout ScaleBleUtils reads (AD structures
 * with the scale data under company id 0xFFFF) by handing scan results to every callback of the
 * phone's LE scanner (Robolectric's shadow).
 */
public class AdvertisingScale {
    private final String mac;
    private final String name;
    private final int category;
    private final int modelId;
    private int flags;

    public AdvertisingScale(String mac, String name, int category, int modelId) {
        this.mac = mac;
        this.name = name;
        this.category = category;
        this.modelId = modelId;
    }

    public AdvertisingScale flags(int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * The whole advertisement with the category's payload after the four header bytes.
     */
    public byte[] record(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (name != null) {
            byte[] n = name.getBytes();
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
        }
        out.write(7 + payload.length);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(category);
        out.write(modelId >> 8);
        out.write(modelId);
        out.write(flags);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /**
     * One advertisement reaches every active scan; returns how many scans saw it.
     */
    public int advertise(byte[] payload) {
        return advertiseRecord(record(payload));
    }

    public int advertiseRecord(byte[] record) {
        BluetoothAdapter adapter = adapter();
        // Every result carries a fixed RSSI of -60 and goes to every registered callback with no
        // ScanFilter check, whereas a real Android scanner reports the measured signal and
        // delivers only results that match the scan's filters.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, System.nanoTime());
        ArrayList<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
