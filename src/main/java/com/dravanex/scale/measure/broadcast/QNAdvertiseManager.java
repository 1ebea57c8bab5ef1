/*
 * Builds and runs the phone's advertisements to broadcast scales on the platform's
 * BluetoothLeAdvertiser. advertise and advertiseQS1 build a frame with header, and start wraps it
 * as manufacturer data, keeps it in current and restarts advertising. setResetAdvertise runs
 * current again, and stop clears it. The singleton shares callback, context and current among all
 * callers, so the last caller of getInstance gets every start result, and each new advertisement
 * replaces the one before.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.MacUtils;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.nio.ByteBuffer;

/**
 * The phone's LE advertisements to broadcast scales: manufacturer data under company id 0xFFFF,
 * offsets after the company id:
 * <pre>
 * [0]       kind: 1 enhanced broadcast (advertise), 2 answer to a QS1 packet (advertiseQS1)
 * [1..6]    the scale's mac (00:00:00:00:00:00 = any scale)
 * [7..8]    model id, 4 hex digits, big-endian
 * [9]       unit code the scale should show: 0 kg, 1 lb, 2 jin, 3 st
 * answer only:
 * [10]      the packet answered: bit0 steady, bit1 stored record
 * [11]      the stored record index acknowledged (0 none)
 * [12..17]  this phone's mac; the scale keeps its last three bytes, reversed, as its partner
 * </pre>
 * One advertisement runs at a time; a new one replaces it. Start results reach the callback
 * given to the latest getInstance.
 */
public class QNAdvertiseManager {
    private static final String TAG = "QNAdvertiseManager";
    private static final QNAdvertiseManager instance = new QNAdvertiseManager();
    private AdvertiseStatusCallback callback;
    /**
     * Application context kept from the last start; setResetAdvertise uses it to find the
     * advertiser.
     */
    private Context context;
    /**
     * The advertisement running now, null when stopped.
     */
    private AdvertiseData current;

    /**
     * One AdvertiseCallback serves every advertisement, since stopAdvertising takes the same
     * callback object that started it.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // callback is null when getInstance was given null; results are then dropped.
            if (callback != null) {
                callback.onStartSuccess();
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "广播失败:" + errorCode);
            if (callback != null) {
                callback.onStartFailure();
            }
        }
    };

    private QNAdvertiseManager() {
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        instance.callback = callback;
        return instance;
    }

    /**
     * The enhanced broadcast; false when the phone can't advertise.
     */
    public boolean advertise(Context context, String mac, String modelId, int unit) {
        // 10 bytes: kind, 6 mac bytes, 2 model id bytes, unit.
        return start(context, header(1, 10, mac, modelId, unit).array());
    }

    public void advertiseQS1(Context context, String mac, String modelId, int unit, boolean steady, boolean storeData, int storeDataIndex) {
        // 18 bytes: the 10-byte header plus the flag byte, the index and the phone's 6 mac bytes.
        ByteBuffer frame = header(2, 18, mac, modelId, unit);
        frame.put((byte) ((steady ? 0x01 : 0) | (storeData ? 0x02 : 0)));
        // Cast to one byte, so the index must be 0 to 255.
        frame.put((byte) storeDataIndex);
        // getMacFromHardware must return six colon-separated hex parts for macBytes to parse.
        frame.put(macBytes(MacUtils.getMacFromHardware()));
        // Unlike advertise, the result of start is not returned, so a phone that can't advertise
        // goes unreported here.
        start(context, frame.array());
    }

    /**
     * Starts the running advertisement again, so a scale that missed it hears it anew.
     */
    public void setResetAdvertise(boolean reset) {
        // Does nothing before the first start or after stop, when current is null.
        if (reset && current != null) {
            QNLogUtils.logAndWrite(TAG, "重新广播");
            restart(advertiser(context), current);
        }
    }

    public boolean stop(Context context) {
        // Cleared first, so setResetAdvertise does nothing afterwards even when no advertiser is
        // found.
        current = null;
        BluetoothLeAdvertiser advertiser = advertiser(context);
        if (advertiser == null) {
            return false;
        }
        advertiser.stopAdvertising(advertiseCallback);
        return true;
    }

    private boolean start(Context context, byte[] frame) {
        // The application context is kept, so the singleton does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        BluetoothLeAdvertiser advertiser = advertiser(context);
        if (advertiser == null) {
            QNLogUtils.logAndWrite(TAG, "手机不支持发送广播");
            return false;
        }
        current = new AdvertiseData.Builder().addManufacturerData(ScaleBleUtils.COMPANY_ID, frame).build();
        restart(advertiser, current);
        return true;
    }

    private void restart(BluetoothLeAdvertiser advertiser, AdvertiseData data) {
        if (advertiser == null) {
            return;
        }
        // Low-latency mode at high power, and not connectable: the advertisement only carries
        // data.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        // Stopping first lets the new data replace the old under the same callback; starting again
        // while that callback is still advertising fails.
        advertiser.stopAdvertising(advertiseCallback);
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    private static BluetoothLeAdvertiser advertiser(Context context) {
        BluetoothAdapter adapter = context == null ? null : BleUtils.getBluetoothAdapter(context);
        // getBluetoothLeAdvertiser returns null when Bluetooth is off or the phone can't
        // advertise, and start then returns false.
        return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }

    private static ByteBuffer header(int kind, int length, String mac, String modelId, int unit) {
        ByteBuffer frame = ByteBuffer.allocate(length);
        frame.put((byte) kind);
        frame.put(macBytes(mac));
        // modelId is parsed as hex into two big-endian bytes, ByteBuffer's default order. Example:
        // "0A1F" gives 2591, written as 0x0A 0x1F.
        frame.putShort((short) Integer.parseInt(modelId, 16));
        frame.put((byte) unit);
        return frame;
    }

    private static byte[] macBytes(String mac) {
        // Expects six colon-separated hex parts, each parsed into one byte in order. Fewer parts
        // throw ArrayIndexOutOfBoundsException, and non-hex parts throw NumberFormatException.
        String[] parts = mac.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
