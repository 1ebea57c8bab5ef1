/*
 * Decodes the frames a connected QN scale notifies on MEASURE, plus the battery value, and builds
 * the frames written back, all through QNDecoderCallback. The info frame 0x10 starts a session: it
 * reports versions and heart-rate support, may trigger the model id write, and requests the
 * battery read, whose answer comes back through decode. Weighing frames move the measure state; a
 * result frame delivers the measurement and asks for levels, which sendFatAndBmiLevel writes;
 * stored-record frames collect until the last one. measureState and storedRecords belong to the
 * instance, so one decoder must handle the whole connection.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The QN BLE scale protocol (no public standard; this is the SDK's own layout). A frame is one
 * characteristic value: [0] the frame code, then its fields. Numbers are unsigned big-endian;
 * weights are in 0.01 kg. Characteristics are ScaleBleManager's.
 * <pre>
 * Scale to phone, notified on MEASURE:
 *   0x10 scale info     [1] scale version, [2] BLE version, [3] flags: bit0 measures heart rate,
 *                       bit1 no model id written yet. The scale is ready to measure.
 *   0x11 weighing       [1..2] weight, [3] stage: 0 weight, 1 bioimpedance, 2 heart rate
 *   0x12 result         [1..2] weight, [3..4] resistance (ohm), [5] heart rate (0 none)
 *   0x13 stored record  [1..2] weight, [3..4] resistance, [5..8] measure time (epoch seconds),
 *                       [9] records left to send, this one included (1 = last)
 *   0x14 model written
 *   0x15 WiFi state     [1] 0 joining, 1 failed, 2 joined (dual-mode scales, DoubleDecoderImpl)
 * Battery: BATTERY_LEVEL (SIG 0x2A19) read after the info frame, [0] percent.
 * Phone to scale:
 *   0x20 levels    on SCALE_WRITE after a result: [1..2] body fat in 0.1 %, [3] its level,
 *                  [4..5] BMI in 0.1, [6] its level
 *   0x21 WiFi      on BLE_WRITE (SCALE_WRITE on a Holtek scale): [1] security type, [2] retries,
 *                  [3] n, [4..] n bytes SSID (UTF-8), then m, m bytes password
 *   0x22 model id  on MODEL_WRITE when the info frame asks: [1..2] the model id's 4 hex digits
 * </pre>
 * Measure states: 5 on the info frame, 6/7/8 when the weighing stage changes, 9 on a result.
 */
public class QNDecoderImpl implements QNDecoder {
    private static final String TAG = "QNDecoderImpl";
    /**
     * Pounds per kilogram, from the exact definition 1 lb = 0.45359237 kg.
     */
    private static final double KG_TO_LB = 1 / 0.45359237;

    protected final BleScale scale;
    protected final BleUser user;
    protected final QNDecoderCallback callback;
    /**
     * Last state sent to onMeasureStateChange. 0 means none, so the first state (5 or more) always
     * goes out; a result resets it to 0.
     */
    private int measureState;
    /**
     * Records of the current stored batch, kept across decode calls until the frame with count 1
     * arrives.
     */
    private final List<ScaleMeasuredBean> storedRecords = new ArrayList<>();

    public QNDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        this.scale = scale;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void decode(UUID characteristicUUID, byte[] data) {
        if (ScaleBleManager.BATTERY_LEVEL.equals(characteristicUUID)) {
            // Masked to 0 to 255, so a percentage is never negative.
            callback.onGetBatteryInfo(data[0] & 0xff);
            return;
        }
        if (!ScaleBleManager.MEASURE.equals(characteristicUUID)) {
            return;
        }
        // data[0] is a signed byte; every code here is below 0x80, so each case matches the byte
        // directly.
        switch (data[0]) {
            case 0x10:
                callback.getScaleInfo(data[1] & 0xff, data[2] & 0xff);
                callback.isHeartRateScale((data[3] & 0x01) != 0);
                // When bit1 is set, writeModelId sends the model id before the battery read is
                // requested.
                if ((data[3] & 0x02) != 0) {
                    writeModelId();
                }
                callback.readBattery(ScaleBleManager.BATTERY_SERVICE);
                changeState(5);
                break;
            case 0x11: {
                double weight = readWeight(data, 1);
                // Stage byte 0, 1, 2 gives states 6, 7, 8; changeState reports only a change of
                // stage, while the weight goes out for every frame.
                changeState(6 + data[3]);
                // Pounds are rounded to 0.1. Example: 70.00 kg × 2.2046226 = 154.32, × 10 =
                // 1543.2, rounded to 1543, giving 154.3 lb.
                callback.onGetRealTimeWeight(weight, Math.round(weight * KG_TO_LB * 10) / 10.0);
                break;
            }
            case 0x12: {
                // Resistance comes from [3..4] and heart rate from [5]; the time is the moment of
                // receipt.
                ScaleMeasuredBean bean = buildBean(readWeight(data, 1), readUnsigned(data, 3, 2), data[5] & 0xff, new Date());
                // Order: stable weight, state 9, the bean, then the request for levels, to which
                // sendFatAndBmiLevel writes the answer.
                callback.getStableWeightData(bean.getData().getWeight());
                changeState(9);
                callback.onGetData(bean);
                callback.onNeedSetFatAndBmiLevel(ScaleBleManager.SERVICE, bean);
                // The next weighing is a new measurement.
                measureState = 0;
                break;
            }
            case 0x13:
                // [5..8] holds seconds, multiplied by 1000 for Date's milliseconds. Stored records
                // carry heart rate 0.
                storedRecords.add(buildBean(readWeight(data, 1), readUnsigned(data, 3, 2), 0, new Date(readUnsigned(data, 5, 4) * 1000)));
                // [9] counts the records left including this one, so 1 closes the batch. The list
                // is copied before clearing, so the callback keeps its own. Records of a batch
                // whose last frame never arrives stay here and join the next batch.
                if (data[9] == 1) {
                    callback.onGetStoreData(new ArrayList<>(storedRecords));
                    storedRecords.clear();
                }
                break;
            case 0x14:
                callback.writeScaleModelSuccess();
                break;
            default:
                QNLogUtils.logAndWrite(TAG, "未知数据: " + QNLogUtils.byte2hex(data));
                break;
        }
    }

    @Override
    public void sendFatAndBmiLevel(UUID serviceUUID, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        // Tenths, rounded: 23.45 % gives 234.5, which rounds to 235 and is sent as bytes 0x00
        // 0xEB; BMI 21.6 gives 216, sent as 0x00 0xD8.
        int fat = (int) Math.round(bodyfat * 10);
        int bmi10 = (int) Math.round(bmi * 10);
        // High byte first. Each value must be 0 to 6553.5 to fit in its two bytes, and each level
        // must fit in one byte.
        byte[] frame = {0x20, (byte) (fat >> 8), (byte) fat, (byte) bodyfatLevel, (byte) (bmi10 >> 8), (byte) bmi10, (byte) bmiLevel};
        callback.onWriteScaleData(ScaleBleManager.SCALE_WRITE, frame);
    }

    private void writeModelId() {
        String modelId = scale.getModelId();
        callback.getWriteScaleModel(scale.getMac(), modelId);
        // modelId must be hex digits, or parseInt throws NumberFormatException. Example: "0A1F"
        // gives 2591, written as 0x0A 0x1F.
        int id = Integer.parseInt(modelId, 16);
        callback.onWriteModelData(ScaleBleManager.MODEL_WRITE, new byte[]{0x22, (byte) (id >> 8), (byte) id});
    }

    private void changeState(int state) {
        // Drops repeated states, so a stage held over many weighing frames is reported once.
        if (state != measureState) {
            measureState = state;
            callback.onMeasureStateChange(state);
        }
    }

    private ScaleMeasuredBean buildBean(double weight, long resistance, int heartRate, Date time) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance((int) resistance);
        data.setHeartRate(heartRate);
        data.setMeasureTime(time);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    private static double readWeight(byte[] data, int offset) {
        // Example: bytes 0x1B 0x58 = 7000, which is 70.00 kg.
        return readUnsigned(data, offset, 2) / 100.0;
    }

    private static long readUnsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            // Big-endian: each byte shifts the earlier ones up by 8 bits; masking with 0xff keeps
            // bytes of 0x80 and above positive.
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }
}
