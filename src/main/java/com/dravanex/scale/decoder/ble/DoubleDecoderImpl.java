/*
 * Adds WiFi handling to QNDecoderImpl for dual-mode scales. decode intercepts the 0x15 WiFi-state
 * frame on MEASURE before the parent's switch sees it. sendWIFIInfo builds frame 0x21 and writes
 * it through the same QNDecoderCallback the parent uses. DecoderAdapterManager can hold an
 * instance as a DoubleDecoderAdapter.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The dual-mode (WiFi) scale's decoder: QNDecoderImpl's frames plus the WiFi frames 0x21 (sent)
 * and 0x15 (the scale's WiFi state, reported as measure states 20 joining, 21 failed, 22 joined).
 */
public class DoubleDecoderImpl extends QNDecoderImpl implements DoubleDecoderAdapter {
    private static final String TAG = "DoubleDecoderImpl";

    public DoubleDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
    }

    @Override
    public void decode(UUID characteristicUUID, byte[] data) {
        if (ScaleBleManager.MEASURE.equals(characteristicUUID) && data[0] == 0x15) {
            // Maps state byte 0, 1, 2 to measure states 20, 21, 22. The call goes straight to the
            // callback, not through the parent's changeState, so repeats are reported and the
            // parent's remembered state stays unchanged.
            callback.onMeasureStateChange(20 + data[1]);
            return;
        }
        super.decode(characteristicUUID, data);
    }

    @Override
    public void sendWIFIInfo(String ssid, String pwd, int securityType, int retry) {
        QNLogUtils.logAndWrite(TAG, "发送WiFi配置: " + ssid);
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        // A null password is sent with length 0 and no bytes.
        byte[] pwdBytes = pwd == null ? new byte[0] : pwd.getBytes(StandardCharsets.UTF_8);
        // The 5 extra bytes are the code, the security type, the retry count and the two length
        // bytes. Example: a 4-byte SSID and an 8-byte password give 17 bytes.
        byte[] frame = new byte[5 + ssidBytes.length + pwdBytes.length];
        frame[0] = 0x21;
        frame[1] = (byte) securityType;
        frame[2] = (byte) retry;
        // Each length is one byte, so the SSID and the password must each be 0 to 255 UTF-8 bytes.
        frame[3] = (byte) ssidBytes.length;
        System.arraycopy(ssidBytes, 0, frame, 4, ssidBytes.length);
        frame[4 + ssidBytes.length] = (byte) pwdBytes.length;
        System.arraycopy(pwdBytes, 0, frame, 5 + ssidBytes.length, pwdBytes.length);
        // A scale with isHoltek true has no BLE_WRITE characteristic, so commands for its module
        // go to SCALE_WRITE instead.
        if (callback.isHoltek()) {
            callback.onWriteScaleData(ScaleBleManager.SCALE_WRITE, frame);
        } else {
            callback.onWriteBleData(ScaleBleManager.BLE_WRITE, frame);
        }
    }
}
