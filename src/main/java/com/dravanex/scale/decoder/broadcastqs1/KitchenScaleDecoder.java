/*
 * Reads a kitchen scale reading from the ScanResult's manufacturer data through
 * ScaleBleUtils.getScaleData, decodes the weight and status bits, and hands them to
 * FoodMeasureCallback.getFoodScaleData after onStartMeasure. The static helpers kitchenData and
 * weight are public, so other code can check and read a packet the same way. No state is kept
 * between advertisements: each call stands alone.
 */
package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodScaleDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Kitchen and food scales (categories 123, 125) advertise as "KitchenScale". Their reading sits
 * in the manufacturer data under company id 0xFFFF; offsets count from the byte after the company
 * id ([0..3] is the header ScaleBleUtils reads), numbers big-endian:
 * <pre>
 * [4..5] weight in 0.1 g units (its size; bit2 of the status gives the sign)
 * [6]    status: bit0 steady, bit1 tare (peeled), bit2 negative, bit3 overload
 * [7]    unit shown on the scale
 * [8]    hardware version
 * </pre>
 */
public class KitchenScaleDecoder implements FoodScaleDecoder {
    /**
     * Bit masks for the status byte [6].
     */
    public static final int STEADY = 0x01;
    public static final int PEEL = 0x02;
    public static final int NEGATIVE = 0x04;
    public static final int OVERLOAD = 0x08;
    private static final String TAG = "KitchenScaleDecoder";
    private final FoodMeasureCallback callback;

    public KitchenScaleDecoder(Context context, BleScale scale, BleUser user, FoodMeasureCallback callback) {
        this.callback = callback;
    }

    /**
     * The scale data of a kitchen scale advertisement, or null when it is too short.
     */
    public static byte[] kitchenData(ScanResult scanResult) {
        byte[] data = ScaleBleUtils.getScaleData(scanResult);
        // [8] is the highest offset read, so at least nine bytes are needed; short data and a null
        // from getScaleData both give null.
        return data == null || data.length < 9 ? null : data;
    }

    /**
     * The weight in grams.
     */
    public static double weight(byte[] data) {
        // Unsigned, so 0 to 6553.5 g; the sign comes from the NEGATIVE bit. Example: 0x04 0xD2 =
        // 1234, which is 123.4 g.
        return ((data[4] & 0xff) << 8 | (data[5] & 0xff)) / 10.0;
    }

    @Override
    public void decodeAdvertiseData(byte[] data, ScanResult scanResult) {
        // The data parameter is not read; everything comes from the ScanResult.
        byte[] scaleData = kitchenData(scanResult);
        if (scaleData == null) {
            return;
        }
        int status = scaleData[6] & 0xff;
        QNLogUtils.logAndWrite(TAG, "weight=" + weight(scaleData) + ",status=" + status);
        // Called for every accepted advertisement, steady or not, before the reading.
        callback.onStartMeasure();
        callback.getFoodScaleData((status & PEEL) != 0, (status & NEGATIVE) != 0, (status & OVERLOAD) != 0,
                weight(scaleData), scaleData[8] & 0xff, (status & STEADY) != 0, scanResult);
    }
}
