/*
 * Turns each app request into bytes for the scale and hands them to WspBleManager, either as a
 * read or write of a standard characteristic or as a vendor frame built by
 * WspDecoderAdapter.frame. Nothing here waits for or reads an answer. Answers come back as
 * notifications that WspDecoderAdapter decodes, so a caller pairs each request with the callback
 * it raises, for example registerUser with onUserRegistered. The manager is the only state, shared
 * by every method.
 */
package com.dravanex.scale.wsp.command;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds each command sent to a WSP scale and writes it through the manager: the profile's
 * characteristics where it has one, else a vendor frame (layouts in WspDecoderAdapter's top
 * comment).
 */
public class WspCommandSender {
    private static final String TAG = "WspCommandSender";
    private final WspBleManager bleManager;

    public WspCommandSender(WspBleManager bleManager) {
        this.bleManager = bleManager;
    }

    /**
     * The payload is wrapped as [cmd][len][payload]. With no payload, as for readSN, the frame is
     * just [cmd][0].
     */
    private void vendor(byte cmd, byte... payload) {
        bleManager.write(WspBleManager.VENDOR, WspDecoderAdapter.frame(cmd, payload));
    }

    private void controlPoint(byte... request) {
        bleManager.write(WspBleManager.USER_CONTROL_POINT, request);
    }

    /**
     * The consent request 0x02 carries the code little-endian: index 3 and key 0x1234 give [0x02,
     * 0x03, 0x34, 0x12]. Its answer decides the decoder's userKnown.
     */
    private void consent(int userIndex, int key) {
        controlPoint((byte) 0x02, (byte) userIndex, (byte) key, (byte) (key >> 8));
    }

    public void syncTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        // Calendar counts Sunday as 1; the profile counts Monday as 1 and Sunday as 7.
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // The year is little-endian and the month is moved from Calendar's 0-based count to 1..12.
        // The last two bytes of the Current Time format stay 0. The day works out as: Sunday (1 +
        // 5) % 7 + 1 = 7, Monday 7 % 7 + 1 = 1.
        bleManager.write(WspBleManager.CURRENT_TIME, new byte[]{(byte) year, (byte) (year >> 8),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0});
    }

    public void readSN() {
        vendor(WspDecoderAdapter.READ_SN);
    }

    public void sendLocation(String longitude, String latitude) {
        // The scale answers with vendor 0x90 [0x02][done], which the decoder reports as
        // onSettingsChanged.
        vendor(WspDecoderAdapter.LOCATION, (longitude + "," + latitude).getBytes(StandardCharsets.UTF_8));
    }

    public void userDefinedDelete(ArrayList<UserInfo> users) {
        // One byte per user index, in list order. The answer 0x90 [0x0B][done] is reported as
        // onUserDefinedDeleted.
        byte[] indexes = new byte[users.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = (byte) users.get(i).getUserIndex();
        }
        QNLogUtils.logAndWrite(TAG, "自定义删除用户:" + users);
        vendor(WspDecoderAdapter.DEFINED_DELETE, indexes);
    }

    /**
     * Each user with its consent code, then the profile's "delete user data".
     */
    public void deleteUsers(ArrayList<UserInfo> users) {
        for (UserInfo user : users) {
            consent(user.getUserIndex(), user.getKey());
            // Delete user data applies to the user consented just before, so each consent must
            // precede its 0x03.
            controlPoint((byte) 0x03);
        }
    }

    /**
     * Consent, the user data, then a new database change increment.
     */
    public void modifyUserInfo(UserInfo userInfo) {
        consent(userInfo.getUserIndex(), userInfo.getKey());
        Date birthday = userInfo.getDate();
        if (birthday != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(birthday);
            int year = c.get(Calendar.YEAR);
            bleManager.write(WspBleManager.DATE_OF_BIRTH, new byte[]{(byte) year, (byte) (year >> 8),
                    (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH)});
        }
        // UserInfo has 1 for male; the profile has 0 for male.
        bleManager.write(WspBleManager.GENDER, new byte[]{(byte) (userInfo.getGender() == 1 ? 0 : 1)});
        int height = userInfo.getHeight();
        bleManager.write(WspBleManager.HEIGHT, new byte[]{(byte) height, (byte) (height >> 8)});
        // Seconds since the epoch become the new increment, sent little-endian. When the scale
        // keeps the data it notifies this characteristic back. The decoder, having set syncPending
        // on the consent answer, turns that notification into onUserSyncDone.
        int increment = (int) (System.currentTimeMillis() / 1000);
        bleManager.write(WspBleManager.DATABASE_INCREMENT, new byte[]{(byte) increment, (byte) (increment >> 8),
                (byte) (increment >> 16), (byte) (increment >> 24)});
    }

    public void visitUser(int userIndex, int key) {
        consent(userIndex, key);
    }

    public void registerUser(int key) {
        // The register request 0x01 carries the consent code little-endian. The answer brings the
        // new index to onUserRegistered, then leads to resyncUser on success or requestUserList on
        // refusal.
        controlPoint((byte) 0x01, (byte) key, (byte) (key >> 8));
    }

    public void readBodyCompositionFeature() {
        // The value read comes back through decode, which takes it as the weight step for later
        // records.
        bleManager.read(WspBleManager.BODY_FEATURE);
    }

    public void readWeightFeature() {
        bleManager.read(WspBleManager.WEIGHT_FEATURE);
    }

    /**
     * length is the id's String length; the frame carries the id's UTF-8 bytes.
     */
    public void sendUserId(int userIndex, int length, String userId) {
        byte[] id = userId.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[id.length + 1];
        payload[0] = (byte) userIndex;
        // The index goes first, then the id bytes: id "ab" at index 2 gives the payload [2, 'a',
        // 'b'].
        System.arraycopy(id, 0, payload, 1, id.length);
        QNLogUtils.log(TAG, "下发用户id,长度:" + length);
        vendor(WspDecoderAdapter.USER_ID, payload);
    }

    public void sendIndicateConfig(int userIndex, IndicateConfig indicateConfig) {
        int bits = (indicateConfig.isShowBmi() ? 1 : 0) | (indicateConfig.isShowBodyFat() ? 2 : 0);
        vendor(WspDecoderAdapter.INDICATORS, (byte) userIndex, (byte) bits);
    }

    public void syncDone() {
        vendor(WspDecoderAdapter.SYNC_DONE);
    }

    public void requestUserList() {
        vendor(WspDecoderAdapter.USER_LIST);
    }

    public void sendRawBytes(byte[] data) {
        // Unlike vendor, this writes the bytes unframed. The decoder's WiFi settings use it with
        // frames built by WspDecoderAdapter.frame.
        bleManager.write(WspBleManager.VENDOR, data);
    }

    public void setUnit(int unit) {
        vendor(WspDecoderAdapter.UNIT, (byte) unit);
    }

    public void delayScreenOff() {
        vendor(WspDecoderAdapter.SCREEN_OFF);
    }

    public void reset() {
        vendor(WspDecoderAdapter.RESET);
    }

    public void updateMeasureRecord(int userIndex, double weightKg) {
        // The weight is rounded to 0.01 kg and sent big-endian: 65.43 kg gives 6543 = 0x198F, so
        // the bytes are 0x19 and 0x8F.
        int weight = (int) Math.round(weightKg * 100);
        vendor(WspDecoderAdapter.RECORD_UPDATE, (byte) userIndex, (byte) (weight >> 8), (byte) weight);
    }

    public void startOta(int version, long other) {
        // ByteBuffer is big-endian by default, so the 12 bytes are the version's 4 followed by the
        // other value's 8, high byte first in each.
        vendor(WspDecoderAdapter.OTA, ByteBuffer.allocate(12).putInt(version).putLong(other).array());
    }
}
