/*
 * Connects to one BLE scale, decodes its data, and passes the results on. A single ScaleBleManager
 * owns the GATT link. Once the device connects, a decoder is chosen, and every received
 * characteristic value goes to it. The decoder's callbacks go either to a MeasurePresenter or out
 * as local broadcasts. connect must store a non-null scale and user before onDeviceConnected runs,
 * because decoder choice reads the scale's category. prepareOta arms a firmware update,
 * getScaleInfo streams it, and reportOtaProgress turns its own call count into a percentage.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ota.OtaPacketManager;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * Serves as the profile service manager for one scale and also as the callback target for both the
 * decoder and ScaleBleManager.
 */
public class ScaleBleServiceManager extends BleProfileServiceManager implements QNDecoderCallback, ScaleBleManager.ScaleBleCallback {
    private static final String TAG = "ScaleBleServiceManager";

    /**
     * onDestroy clears this, so the next getInstance builds a fresh object with no decoder, no OTA
     * state and sentCount back at zero.
     */
    private static ScaleBleServiceManager instance;

    private ScaleBleManager bleManager;
    private MeasurePresenter presenter;
    private QNDecoder decoder;
    private boolean otaSupported;
    private OtaPacketManager otaManager;
    /**
     * Counts calls to reportOtaProgress; it returns to zero only when a new instance is created.
     */
    private int sentCount = 0;
    private byte[] firmwareData;
    /**
     * Set by onHoltekDetected and read back through isHoltek; it stays true for the rest of this
     * instance's life.
     */
    private boolean holtekDetected;
    private BleScale scale;
    private BleUser user;

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * object whatever context they pass.
     */
    protected static ScaleBleServiceManager getInstance(Context context) {
        if (null == instance)
            instance = new ScaleBleServiceManager(context);
        return instance;
    }

    private ScaleBleServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        // Reuses an existing manager, so repeated initialization keeps a single owner of the GATT
        // link.
        if (bleManager == null) {
            bleManager = new ScaleBleManager(mContext);
        }
        return bleManager;
    }

    /**
     * With both scale and user present, this stores them, points the presenter at the scale's MAC
     * (creating the presenter on first use) and starts the connection. If either is null, it
     * disconnects the current link instead, or destroys the whole service when no manager exists
     * yet.
     */
    public void connect(Context context, BleScale scale, BleUser user) {
        if (user != null && scale != null) {
            QNLogUtils.logAndWrite(TAG, "bleUser=" + user + ",bleScale=" + scale);
            this.user = user;
            this.scale = scale;
            mDeviceAddress = scale.getMac();
            if (presenter == null) {
                presenter = new MeasurePresenter(mDeviceAddress, mContext);
            } else {
                presenter.setDeviceAddress(mDeviceAddress);
            }
            // This must follow the assignments above, because onDeviceConnected reads the stored
            // scale's category.
            super.onStart(mDeviceAddress);
        } else {
            if (bleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                // onDestroy also nulls the shared instance, so a caller must call getInstance
                // again afterwards.
                onDestroy();
            } else {
                bleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + user + ",bleScale=" + scale);
        }
    }

    /**
     * 断开连接
     */
    public void release() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // 根据秤的类别选择解码器
        if (scale.getScaleCategory() == 130) {
            // The double decoder is also registered with DecoderAdapterManager; onDestroy
            // unregisters it for the same category.
            DoubleDecoderImpl doubleDecoder = new DoubleDecoderImpl(scale, user, this);
            this.decoder = doubleDecoder;
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(doubleDecoder);
        } else if (scale.getScaleCategory() == 1) {
            this.decoder = new YolandaDecoderImpl(scale, user, this);
        } else {
            // Any category other than the two tested above falls back to QNDecoderImpl.
            this.decoder = new QNDecoderImpl(scale, user, this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCharacteristicReceived(BluetoothGattCharacteristic characteristic) {
        // Values arriving before onDeviceConnected picks a decoder, or after onDestroy clears it,
        // are dropped.
        if (decoder == null) return;
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onHoltekDetected() {
        holtekDetected = true;
    }

    @Override
    public void prepareOta() {
        // getScaleInfo streams packets only when this flag is set and the scale also supplies
        // non-empty firmware bytes.
        otaSupported = true;
        firmwareData = scale.getFirmwareData();
        otaManager = new OtaPacketManager();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        // Clearing the decoder first turns later notifications and level requests into no-ops.
        decoder = null;
        if (null != scale && scale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (null != bleManager && mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;
        // Calls the presenter directly rather than through onMeasureStateChange, which would drop
        // the update because mConnected is already false.
        if (presenter != null) presenter.onMeasureStateChange(0);
        if (null != otaManager) {
            otaManager.release();
            otaManager = null;
        }
        mDeviceAddress = null;
        presenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared after super.onDestroy so that the next getInstance builds a new manager.
        instance = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(UUID gattUUID, byte[] data) {
        // The three write callbacks differ only in which ScaleBleManager method carries the bytes;
        // the gattUUID argument is not used.
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        bleManager.writeScaleData(data);
    }

    @Override
    public boolean isHoltek() {
        return holtekDetected;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteBleData(UUID gattUUID, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        bleManager.writeBleData(data);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteModelData(UUID gattUUID, byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        bleManager.writeModelData(data);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // Updates are ignored once disconnected, so a late decoder update cannot follow the state
        // 0 sent by onDestroy.
        if (!mConnected) return;
        if (presenter != null) presenter.onMeasureStateChange(newState);
    }

    @Override
    public void onGetRealTimeWeight(double weightKg, double weightLb) {
        if (presenter != null) presenter.onGetRealTimeWeight(weightKg, weightLb);
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (presenter != null) presenter.onGetData(data);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (presenter != null) presenter.onGetStoreData(dataList);
    }

    /**
     * 计算体脂率等级和BMI等级并发送给秤
     *
     * @param serviceUUID 服务UUID
     * @param data        测量值
     */
    @Override
    public void onNeedSetFatAndBmiLevel(UUID serviceUUID, ScaleMeasuredBean data) {
        // Levels are computed from the result of data.generate() rather than from the bean passed
        // in; a null result sends nothing.
        ScaleMeasuredBean measuredData = data.generate();
        if (decoder != null) {
            // An adapter registered with LevelAdapterManager takes precedence; otherwise the
            // default adapter supplies the body-fat and BMI levels.
            FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (adapter == null) {
                adapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (measuredData != null) {
                BleScaleData scaleData = measuredData.getData();
                // The decoder builds the command, which carries both raw values with their levels
                // for the given service.
                decoder.sendFatAndBmiLevel(serviceUUID, scaleData.getBodyfat(), adapter.getBodyfatLevel(scaleData), scaleData.getBmi(), adapter.getBmiLevel(scaleData));
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void readBattery(UUID serviceUUID) {
        boolean reading = false;
        // The boolean only tells whether the read was issued, and it is only logged; with no
        // manager it logs false.
        if (bleManager != null) reading = bleManager.readBattery();
        QNLogUtils.log(TAG, "readBattery:" + reading);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        // The address is the one stored by connect, and it is null after onDestroy.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isHeartRate) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        // Unlike the other broadcasts, this one carries no device address.
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeartRate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getWriteScaleModel(String mac, String internalModel) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void writeScaleModelSuccess() {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double weight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getScaleInfo(int scaleVersion, int bleVersion) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        // Tells receivers whether prepareOta armed an update for this connection.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA", otaSupported);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // The whole update runs synchronously inside this callback: one start frame, then each
        // packet, with a checksum frame inserted whenever the packet manager asks for one.
        if (null != firmwareData && otaSupported && firmwareData.length > 0) {
            otaManager.loadFirmware(firmwareData);
            byte[] startBytes = new byte[]{0x01, (byte) 0xff};
            bleManager.writeOtaData(startBytes);
            byte[] data;
            while (otaManager.hasNext()) {
                data = otaManager.nextPacket();
                bleManager.writeOtaData(data);
                if (otaManager.shouldSendChecksum()) {
                    int checksum = otaManager.getChecksum();
                    // Frame layout: bytes 0 and 1 are the header, 2 and 3 hold the checksum low
                    // then high, and 4 and 5 hold its bitwise complement low then high. For
                    // example, checksum 0x1234 gives bytes 2 to 5 as 0x34, 0x12, 0xCB, 0xED.
                    byte[] checksumBytes = new byte[8];
                    checksumBytes[0] = 0x02;
                    checksumBytes[1] = (byte) 0xff;
                    checksumBytes[2] = (byte) (checksum & 0xff);
                    checksumBytes[3] = (byte) (checksum >> 8 & 0xff);
                    checksumBytes[4] = (byte) (~checksum & 0xff);
                    checksumBytes[5] = (byte) (~checksum >> 8 & 0xff);
                    // The length of the packet just sent is passed so that fillChecksum can
                    // complete the frame.
                    int length = otaManager.getDataLength(data);
                    otaManager.fillChecksum(checksumBytes, length);
                    bleManager.writeOtaData(checksumBytes);
                }
            }
        }
    }

    @Override
    public void reportOtaProgress() {
        // Skipped when no OTA manager exists or it reports a total of zero, which also keeps the
        // percentage below finite.
        if (null != otaManager && otaManager.getTotalCount() > 0) {
            // The logged count is taken before this call's increment.
            QNLogUtils.logAndWrite(TAG, "已发送数量=" + sentCount + "，总数量=" + otaManager.getTotalCount());
            sentCount++;
            final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
            // Floors the share sent. For example, 37 of 120 gives 37 / 120 = 0.3083, which becomes
            // 30.83 and is floored to 30.
            intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_PROGRESS", (int) Math.floor((sentCount * 1.0 / otaManager.getTotalCount()) * 100));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
