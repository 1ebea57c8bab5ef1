/*
 * Decodes the scale's notifications and reads into callback calls, and keeps the state one
 * connection needs between them. decode dispatches on the characteristic's UUID. A feature read
 * sets the weight step that every later weight uses. A consent answer sets userKnown, which
 * decides whether a body composition record goes to onGetData or into storeData. A consent that
 * needs a user sync leaves syncPending set until the Database Change Increment arrives.
 * WspCommandSender uses frame and the command constants, and sendWIFIInfo is the only sender here.
 */
package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Decodes the WSP scale's characteristics for its callback.
 * <p>
 * Standard characteristics, in the Bluetooth SIG formats (little-endian):
 * - Weight Scale Feature 0x2A9E (uint32): bits 3-6 weight resolution; Body Composition Feature
 * 0x2A9B (uint32): bits 11-14 mass resolution. Both are the accuracy code 1..7 of
 * WspUtils.transWeightKGRatio (0 not specified); a weight is its raw value times that step (code 7,
 * 0.005 kg, the profile's own unit, until a feature gives another).
 * - Weight Measurement 0x2A9D: flags (bit0 lb, bit1 time stamp, bit2 user id), weight uint16,
 * [time stamp: year uint16, month, day, hour, minute, second], [user id, 0xFF unknown].
 * - Body Composition Measurement 0x2A9C: flags uint16 (bit0 lb, bit1 time stamp, bit2 user id,
 * bits 3-8 one uint16 each, bit9 impedance in 0.1 ohm, bit10 weight), body fat uint16, then the
 * flagged fields in that order. This is the measurement the SDK reports.
 * - User Control Point 0x2A9F: register 0x01 [consent code uint16], consent 0x02 [index][code
 * uint16], delete user data 0x03; answer 0x20 [request op][result: 1 success][index for register].
 * - User data written on a change: date of birth 0x2A85 (year uint16, month, day), gender 0x2A8C
 * (0 male, 1 female), height 0x2A8E (uint16 cm), then Database Change Increment 0x2A99 (uint32),
 * which the scale notifies back once it keeps the data. Current Time 0x2A2B: the 10-byte format.
 * <p>
 * The vendor characteristic (WspBleManager.VENDOR) carries what the profile lacks, one frame per
 * write or notification: [cmd][len][len bytes of payload], numbers big-endian, text UTF-8.
 * Phone to scale: 0x01 read SN []; 0x02 location ["longitude,latitude"]; 0x03 unit [unit];
 * 0x04 indicators [index][bit0 BMI, bit1 body fat]; 0x05 user id [index][id]; 0x06 OTA
 * [version uint32][other uint64]; 0x07 screen off later []; 0x08 sync done []; 0x09 user list [];
 * 0x0A update the last record [index][weight uint16 in 0.01 kg]; 0x0B user-defined delete
 * [index...]; 0x0C reset []; WiFi settings 0x10 SSID, 0x11 password, 0x12 data URL, 0x13 OTA URL,
 * 0x14 key (sent last; the scale then joins). Raw bytes go as they are.
 * Scale to phone: 0x80 bow ready [] (WspBleManager); 0x83 live weight [weight uint16 in accuracy
 * steps][resistance uint16 ohm]; 0x84 WiFi state [0 joining, 1 joined, 2 failed]; 0x85 WiFi module
 * message [text: the bow scale's module answers "read SN" with its serial number]; 0x8F error
 * [code]; 0x90 answer [request cmd][1 done, 0 failed], sent for location and user-defined delete.
 * <p>
 * Records that arrive before the user is known (consented), or for another user, are kept for
 * getStoreData; the rest are the user's measurements. A registered user is then consented
 * (resyncUser); a refused register asks for the user list (no caller reads the scale's answer, so
 * it is not decoded).
 */
public class WspDecoderAdapter {
    private static final String TAG = "WspDecoderAdapter";
    public static final byte READ_SN = 0x01, LOCATION = 0x02, UNIT = 0x03, INDICATORS = 0x04, USER_ID = 0x05,
            OTA = 0x06, SCREEN_OFF = 0x07, SYNC_DONE = 0x08, USER_LIST = 0x09, RECORD_UPDATE = 0x0A,
            DEFINED_DELETE = 0x0B, RESET = 0x0C, WIFI_SSID = 0x10, WIFI_PASSWORD = 0x11, DATA_URL = 0x12,
            OTA_URL = 0x13, WIFI_KEY = 0x14;
    /**
     * These have the high bit set, so as Java bytes they are negative. They match v[0] in
     * decodeVendor only because both sides are bytes.
     */
    public static final byte READY = (byte) 0x80, LIVE_WEIGHT = (byte) 0x83, WIFI_STATE = (byte) 0x84,
            WIFI_MESSAGE = (byte) 0x85, ERROR = (byte) 0x8F, ANSWER = (byte) 0x90;

    /**
     * Holds records not delivered to a consented current user, in arrival order, until the caller
     * takes them with getStoreData.
     */
    private final List<ScaleMeasuredBean> storeData = new ArrayList<>();
    private final BleScale scale;
    private final BleUser user;
    private final WspCallback callback;
    /**
     * Both feature reads write this one code, so whichever is read last decides the step.
     */
    private int accuracy = 7;
    /**
     * The weight of the last Weight Measurement, used by a body composition record that has no
     * weight field. It is 0 until the first one arrives.
     */
    private double lastWeight;
    /**
     * Set only by a consent answer. While true, records for the user's index are delivered at
     * once.
     */
    private boolean userKnown;
    private boolean syncPending;
    /**
     * Makes startMeasure fire once per measurement: set by the first live weight, cleared when a
     * body composition record ends the measurement.
     */
    private boolean measuring;

    public WspDecoderAdapter(BleScale scale, BleUser user, WspCallback callback) {
        this.scale = scale;
        this.user = user;
        this.callback = callback;
    }

    /**
     * A frame for the vendor characteristic.
     */
    public static byte[] frame(byte cmd, byte... payload) {
        // A two-byte header precedes the payload: cmd 0x03 with payload [2] gives [0x03, 0x01,
        // 0x02]. The length is one byte, so a payload must be at most 255 bytes.
        byte[] frame = new byte[payload.length + 2];
        frame[0] = cmd;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    public void decode(BluetoothGattCharacteristic characteristic, int status) {
        byte[] v = characteristic.getValue();
        // A failed read or an empty value is dropped with no callback, so the step, the user state
        // and the flags keep their values.
        if (status != BluetoothGatt.GATT_SUCCESS || v == null || v.length == 0) {
            return;
        }
        // Decoding works on a copy, so a later update of the characteristic's value cannot change
        // the bytes mid-decode.
        v = v.clone();
        UUID uuid = characteristic.getUuid();
        if (WspBleManager.WEIGHT_FEATURE.equals(uuid)) {
            // Only the low 16 bits are read, and they hold bits 3-6: a feature of 0x38 gives (0x38
            // >> 3) & 0x0F = 7.
            setAccuracy((u16(v, 0) >> 3) & 0x0F);
        } else if (WspBleManager.BODY_FEATURE.equals(uuid)) {
            // Bits 11-14 of the low 16 bits: 0x2000 gives code 4.
            setAccuracy((u16(v, 0) >> 11) & 0x0F);
        } else if (WspBleManager.WEIGHT_MEASUREMENT.equals(uuid)) {
            // This is the offset of the user id. Flags and weight take 3 bytes and a time stamp
            // adds 7, so flags 0x06 put the id at v[10].
            int offset = 3 + ((v[0] & 2) != 0 ? 7 : 0);
            lastWeight = weight(u16(v, 1), v[0] & 1);
            if (user.isVisitorMode()) {
                callback.onVisitorWeight(lastWeight);
            } else {
                callback.onWeightResult(lastWeight, true, 0);
            }
            QNLogUtils.logAndWrite(TAG, "体重:" + lastWeight + ",用户:" + ((v[0] & 4) != 0 ? v[offset] & 0xFF : 0xFF));
        } else if (WspBleManager.BODY_MEASUREMENT.equals(uuid)) {
            decodeBodyComposition(v);
        } else if (WspBleManager.USER_CONTROL_POINT.equals(uuid) && v[0] == 0x20 && v.length >= 3) {
            decodeControlPoint(v[1], v[2], v.length > 3 ? v[3] & 0xFF : 0);
        } else if (WspBleManager.DATABASE_INCREMENT.equals(uuid)) {
            // The increment written by modifyUserInfo is notified back here. syncPending tells
            // that echo apart from a change made elsewhere.
            if (syncPending) {
                syncPending = false;
                callback.onUserSyncDone();
            } else {
                // Changed by the scale or another phone.
                callback.onSyncFlagChanged(true);
            }
        } else if (WspBleManager.VENDOR.equals(uuid) && v.length >= 2) {
            decodeVendor(v);
        }
    }

    /**
     * Code 0 is the profile's "not specified": the step stays as it was.
     */
    private void setAccuracy(int code) {
        if (code != 0) {
            accuracy = code;
        }
    }

    private void decodeControlPoint(byte op, byte result, int index) {
        // Only result 1 counts as success.
        boolean ok = result == 1;
        if (op == 0x01) {
            callback.onUserRegistered(new UserRegisterResult(ok, index));
            if (ok) {
                // The new user becomes the current one by its consent.
                user.setUserIndex(index);
                callback.resyncUser();
            } else {
                callback.requestUserList();
            }
        } else if (op == 0x02) {
            userKnown = ok;
            // A success is reported as 1 and a failure as the scale's own result code.
            callback.onUserVisited(new UserVisitResult(ok ? 1 : result));
            callback.setSyncFlag(ok);
            // With user data to sync, the done report waits for the increment notification.
            // Otherwise, including after a refused consent, the sync is reported done at once.
            if (ok && user.isNeedSyncUserInfo()) {
                syncPending = true;
            } else {
                callback.onUserSyncDone();
            }
        } else {
            // Other ops, such as the delete 0x03, are only logged.
            QNLogUtils.logAndWrite(TAG, "用户控制点应答 op=" + op + ",result=" + result);
        }
    }

    private void decodeBodyComposition(byte[] v) {
        int flags = u16(v, 0);
        // Flags and body fat fill the first four bytes. With flags 0x0606 the time stamp moves the
        // offset from 4 to 11 and the user id to 12. Impedance is then read at 12 and weight at
        // 14.
        int offset = 4;
        // Without a time stamp the record is dated at decode time.
        Date time = new Date();
        int userId = 0xFF;
        int resistance = 0;
        double weight = lastWeight;
        if ((flags & 2) != 0) {
            Calendar c = Calendar.getInstance();
            // Clearing first zeroes the milliseconds. The month goes from the record's 1-based
            // count to Calendar's 0-based one.
            c.clear();
            c.set(u16(v, offset), v[offset + 2] - 1, v[offset + 3], v[offset + 4], v[offset + 5], v[offset + 6]);
            time = c.getTime();
            offset += 7;
        }
        if ((flags & 4) != 0) {
            userId = v[offset++] & 0xFF;
        }
        // Bits 3-8 flag fields this decoder does not read, so it only steps over their two bytes
        // each.
        for (int bit = 3; bit <= 8; bit++) {
            offset += (flags >> bit & 1) * 2;
        }
        if ((flags & 0x200) != 0) {
            // Impedance is in 0.1 ohm, and integer division keeps whole ohms: 5005 gives 500.
            resistance = u16(v, offset) / 10;
            offset += 2;
        }
        if ((flags & 0x400) != 0) {
            // Flag bit 0 chooses pounds for this weight as well.
            weight = weight(u16(v, offset), flags & 1);
        }
        // The next live weight then starts a new measurement with startMeasure.
        measuring = false;
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance(resistance);
        data.setMeasureTime(time);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setScaleProtocolType(1);
        // A record is delivered only after a successful consent and when it names the current
        // index. Without the user id flag, userId stays 0xFF.
        if (userKnown && userId == user.getUserIndex()) {
            bean.setUser(user);
            callback.onGetData(bean);
        } else {
            // A record for the current index that arrives before consent keeps the current user.
            // One for another index gets a fresh BleUser holding only that index.
            BleUser owner = user;
            if (userId != user.getUserIndex()) {
                owner = new BleUser();
                owner.setUserIndex(userId);
            }
            bean.setUser(owner);
            storeData.add(bean);
            QNLogUtils.logAndWrite(TAG, "存储数据,用户:" + userId + ",体重:" + weight);
        }
    }

    private void decodeVendor(byte[] v) {
        // The copy takes at most what both the length byte and the frame allow, so a short frame
        // cannot overrun it.
        byte[] payload = new byte[Math.min(v[1] & 0xFF, v.length - 2)];
        System.arraycopy(v, 2, payload, 0, payload.length);
        switch (v[0]) {
            case LIVE_WEIGHT:
                if (!measuring) {
                    measuring = true;
                    callback.startMeasure();
                }
                // Live weight is big-endian and always in kilogram steps. The resistance is in
                // plain ohms.
                callback.onGetRealTimeWeight(weight(u16be(payload, 0), 0), u16be(payload, 2));
                break;
            case WIFI_STATE:
                int state = payload[0];
                // State 0 (joining) maps to 20, 1 (joined) to 22, and any other value to 21.
                callback.onMeasureStateChange(state == 0 ? 20 : state == 1 ? 22 : 21);
                // A scale that is not a bow scale syncs its user once the network is set.
                if (state != 0 && !scale.isSupportBow()) {
                    callback.resyncUser();
                }
                break;
            case WIFI_MESSAGE:
                callback.onWifiMessage(new String(payload, StandardCharsets.UTF_8));
                break;
            case ERROR:
                callback.onCheckError(payload[0] & 0xFF);
                break;
            case ANSWER:
                // Answers to commands other than location and user-defined delete are ignored.
                boolean done = payload[1] == 1;
                if (payload[0] == LOCATION) {
                    callback.onSettingsChanged(done);
                } else if (payload[0] == DEFINED_DELETE) {
                    callback.onUserDefinedDeleted(new UserDefinedDeleteResult(done));
                }
                break;
            default:
                QNLogUtils.logAndWrite(TAG, "未知的帧:" + QNLogUtils.byte2hex(v));
                break;
        }
    }

    private double weight(int raw, int pounds) {
        // Pounds are decoded with the pound step, then converted at 0.45359237 kg per lb.
        if (pounds != 0) {
            return WspUtils.decodeWeight(raw, WspUtils.transWeightLBRatio(accuracy)) * 0.45359237;
        }
        return WspUtils.decodeWeight(raw, WspUtils.transWeightKGRatio(accuracy));
    }

    private static int u16(byte[] v, int offset) {
        // Little-endian: bytes [0x34, 0x12] give 0x1234. u16be reads the same bytes as 0x3412.
        return (v[offset] & 0xFF) | (v[offset + 1] & 0xFF) << 8;
    }

    private static int u16be(byte[] v, int offset) {
        return (v[offset] & 0xFF) << 8 | (v[offset + 1] & 0xFF);
    }

    public List<ScaleMeasuredBean> getStoreData() {
        // Returns the list itself, not a copy. The caller sees later records, and any change it
        // makes alters the adapter's list.
        return storeData;
    }

    /**
     * The network settings, one frame each; the key goes last.
     */
    public void sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        QNLogUtils.logAndWrite(TAG, "下发WiFi信息:" + wifiInfo.getWifiName());
        sendText(WIFI_SSID, wifiInfo.getWifiName());
        sendText(WIFI_PASSWORD, wifiInfo.getWifiPassword());
        sendText(DATA_URL, wifiInfo.getServerUrl());
        sendText(OTA_URL, wifiInfo.getFotaUrl());
        sendText(WIFI_KEY, wifiInfo.getEncryptionKey());
    }

    private void sendText(byte cmd, String text) {
        // A null setting goes out as an empty frame [cmd, 0]. Frames go through the callback
        // because the adapter holds no manager.
        callback.sendRawBytes(frame(cmd, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)));
    }
}
