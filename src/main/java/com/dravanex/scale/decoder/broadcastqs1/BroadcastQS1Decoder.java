/*
 * Decodes category 124 broadcast packets from a one-to-one scale and decides whether this phone
 * owns the scale. It then turns each packet into a live weight, a steady measurement or part of a
 * batch of stored records. decodeData is the single entry point: it compares the MAC carried in
 * the packet with the phone's, updates version and unit info, and on Android 5.0+ answers by
 * advertising back through QNAdvertiseManager before reporting through the MeasureCallback. Two
 * runnables on a shared main-thread Handler keep re-advertising: one until a packet names this
 * phone, one while stored records are streaming. release must be called to stop both loops.
 */
package com.dravanex.scale.decoder.broadcastqs1;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastQS1Decoder extends BaseDecoder implements AdvertiseStatusCallback {
    /**
     * Index of the last stored record added to the batch; repeats of it are skipped, and any live
     * packet resets it to 0.
     */
    private int lastStoreDataCount;
    /**
     * Stored records collected for the current batch; it is emptied once the batch is handed over.
     */
    private CopyOnWriteArrayList<ScaleMeasuredBean> dataList;
    /**
     * The list passed to onGetStoreData is the same object for every batch, cleared and refilled,
     * so a receiver that keeps it will later see the next batch's records.
     */
    private List<ScaleMeasuredBean> storeDataResult;
    private SimpleDateFormat simpleDateFormat;
    private PairingListener pairingListener;
    private Context context;
    /**
     * onPaired fires only when this flag goes from false to true; a packet naming another device
     * clears it.
     */
    private boolean paired = false;
    /**
     * Static, so all decoders share one main-thread handler; removeCallbacks matches by runnable
     * instance and only removes this decoder's tasks.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Code of the last steady measurement reported; it starts at 0, so a first steady packet
     * carrying code 0 is dropped as a repeat.
     */
    private int measureCode;
    private ScaleInfo scaleInfo;
    /**
     * Reposts itself every 3 s until a packet carrying this phone's MAC or release removes it.
     */
    private Runnable resetAdvertiseTask = new Runnable() {
        @Override
        public void run() {
            // Below Android 5.0 the task does nothing and does not repost, so the loop ends after
            // one run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQS1Decoder.this).setResetAdvertise(true);
                mainHandler.postDelayed(this, 3000);
            }
        }
    };
    /**
     * Reposts itself every 2 s until the last stored record arrives or release removes it; each
     * stored packet restarts the 2 s wait.
     */
    private Runnable storeDataRetryTask = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQS1Decoder.this).setResetAdvertise(true);
                mainHandler.postDelayed(storeDataRetryTask, 2000);
            }
        }
    };

    public BroadcastQS1Decoder(Context context, BleScale scale, BleUser user, MeasureCallback callback, PairingListener pairingListener) {
        super(scale, user, callback);
        this.context = context;
        dataList = new CopyOnWriteArrayList<>();
        storeDataResult = new ArrayList<>();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        this.pairingListener = pairingListener;
        // The reset loop starts 3 s after construction, before any packet has arrived.
        mainHandler.postDelayed(resetAdvertiseTask, 3000);
    }


    @Override
    public void decodeData(UUID characterId, byte[] data) {
        // Packets that buildData cannot parse for category 124 come back as null and are ignored.
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 124);
        if (broadcastData == null) {
            return;
        }
        String mac = MacUtils.getMacFromHardware();
        String[] split = mac.split(":");
        // 手机MAC后三个字节倒序
        String newMac = split[5] + split[4] + split[3];
        QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "scaleMac=" + broadcastData.getAppMac() + ",matchMac=" + newMac + ",phoneMac=" + Arrays.toString(split));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (BleUtils.isSupportAdvertiser(context)) {
                // A packet carrying this phone's reversed MAC suffix, or FFFFFF, is accepted and
                // marks the decoder paired.
                if (broadcastData.getAppMac().equals(newMac) || broadcastData.getAppMac().equals("FFFFFF")) {
                    if (!paired) {
                        pairingListener.onPaired();
                        paired = true;
                    }
                    QNLogUtils.logAndWrite("一对一已连接");
                }
                // Any other MAC clears the pairing flag, notifies the listener and drops the
                // packet before any reply advertisement or callback.
                if (!broadcastData.getAppMac().equals("FFFFFF") && !broadcastData.getAppMac().equals(newMac)) {
                    QNLogUtils.logAndWrite("一对一已被其他设备连接");
                    paired = false;
                    pairingListener.onPairedByOtherDevice();
                    return;
                }
            } else {
                // A phone that cannot advertise has no way to answer the scale, so every parsed
                // packet is accepted.
                if (!paired) {
                    pairingListener.onPaired();
                    paired = true;
                }
                QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一直接连接");
            }

        } else {
            if (!paired) {
                pairingListener.onPaired();
                paired = true;
            }
            QNLogUtils.logAndWrite("低于5.0的Android系统一对一直接连接");
        }
        // Only a packet naming this phone ends the reset loop; FFFFFF packets leave it running.
        if (broadcastData.getAppMac().equals(newMac)) {
            mainHandler.removeCallbacks(resetAdvertiseTask);
        }
        boolean isSteady = broadcastData.isSteady();
        int unitType = broadcastData.getUnitType();
        bleVersion = broadcastData.getBleVersion();
        scaleInfo.setBleVersion(bleVersion);
        scaleVersion = broadcastData.getScaleVersion();
        scaleInfo.setScaleVersion(scaleVersion);
        // 单位变化通知
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        // The stored unit is updated only when a listener is registered, so without one every
        // packet counts as a change but nothing is sent.
        boolean isUnitChange = scaleInfo != null && scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType, broadcastData.isSupportStUnit());
        if (realScaleInfoListener != null && scaleInfo != null && isUnitChange) {
            scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType, broadcastData.isSupportStUnit()));
            realScaleInfoListener.onScaleInfo(scaleInfo);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // Every accepted packet gets a reply advertisement that echoes the packet's steady
            // flag, store flag and record index, with the unit taken from the app's scale config
            // and mapped to its broadcast code.
            QNAdvertiseManager.getInstance(this)
                    .advertiseQS1(context, mScale.getMac(), mScale.getModelId(),
                            UnitTransform.bleToBroadcast(scaleConfig.getScaleUnit(), broadcastData.isSupportStUnit()),
                            broadcastData.isSteady(), broadcastData.isStoreData(), broadcastData.getCurrentSendStoreDataCount());
        }

        // 限制一对一
        if (!paired) {
            return;
        }
        // The measurer starts a category 124 measurement on no packet, so a paired one starts it.
        mCallback.onStartMeasure();

        double weight = broadcastData.getWeight();
        if (broadcastData.isStoreData()) {
            QNLogUtils.error("当前数据：" + broadcastData.getCurrentSendStoreDataCount() + ",总数据:" + broadcastData.getTotalStoreDataCount());
            // Restarting the retry task on every stored packet means it fires only after 2 s with
            // no stored packet.
            mainHandler.removeCallbacks(storeDataRetryTask);
            mainHandler.postDelayed(storeDataRetryTask, 2000);

            int storeDataCount = broadcastData.getCurrentSendStoreDataCount();
            // Repeated broadcasts of one record carry the same index and are added only once;
            // index 0 is ignored. A live packet ends the batch, so the next may reuse the index.
            if (lastStoreDataCount == storeDataCount || storeDataCount == 0) {
                return;
            }
            lastStoreDataCount = storeDataCount;
            int bodyResistance = broadcastData.getResistanceValue();
            // Stored records keep the measure date carried in the packet, while live measurements
            // use the phone's current time.
            ScaleMeasuredBean bean = buildBean(this.buildData(weight, broadcastData.getMeasureDate(), bodyResistance, 0, false), mUser);
            dataList.add(bean);
            // A packet reporting a total of 1 closes the batch: times are corrected, the records
            // are delivered and the retry loop stops.
            if (broadcastData.getTotalStoreDataCount() == 1) {
                long currentTime = System.currentTimeMillis();
                long maxTime = findLatestMeasureTime();
                long diffTime = maxTime - currentTime;
                QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "maxTime=" + simpleDateFormat.format(new Date(maxTime)) + ",diffTime=" + diffTime);
                // Example: newest record 10:05:00, phone 10:00:00, diff 300000 ms > 60000, so
                // every record moves back 5 minutes and the newest becomes 10:00:00. A diff of 60
                // s or less, or records behind the phone clock, leave the times untouched.
                if (diffTime > 60 * 1000) {
                    shiftMeasureTime(diffTime);
                }
                storeDataResult.clear();
                storeDataResult.addAll(dataList);
                dataList.clear();
                mCallback.onGetStoreData(storeDataResult);
                mainHandler.removeCallbacks(storeDataRetryTask);
            }
        } else {
            lastStoreDataCount = 0;
            if (isSteady) {
                int measureCode = broadcastData.getMeasureCode();
                // The scale repeats a steady reading across packets, so a matching measure code
                // means it was already reported.
                if (this.measureCode == measureCode) {
                    return;
                }
                this.measureCode = measureCode;
                int bodyResistance = broadcastData.getResistanceValue();
                // The state changes to 7 before the bean is delivered and to 9 after it, while
                // unsteady packets set 6.
                changeMeasureState(7);
                ScaleMeasuredBean bean = this.buildBean(this.buildData(weight, Calendar.getInstance().getTime(), bodyResistance, 0, false), mUser);
                mCallback.onGetData(bean);
                changeMeasureState(9);
            } else {
                mCallback.onGetRealTimeWeight(weight, 0);
                changeMeasureState(6);
            }
        }
    }


    /**
     * Subtracts diff from each collected record's measure time in place; it runs before the batch
     * is copied, so callbacks see the shifted times.
     */
    private void shiftMeasureTime(long diffTime) {
        for (ScaleMeasuredBean dataBean : dataList) {
            Date measureTime = dataBean.getData().getMeasureTime();
            long time = measureTime.getTime();
            dataBean.getData().setMeasureTime(new Date(time - diffTime));
        }
    }

    /**
     * Stops both re-advertise loops when the measurement ends.
     */
    public void release() {
        mainHandler.removeCallbacks(resetAdvertiseTask);
        mainHandler.removeCallbacks(storeDataRetryTask);
    }

    /**
     * Returns the newest measure time in milliseconds among the collected records, or 0 when the
     * list is empty.
     */
    private long findLatestMeasureTime() {
        long maxTime = 0;
        for (ScaleMeasuredBean dataBean : dataList) {
            Date measureTime = dataBean.getData().getMeasureTime();
            long time = measureTime.getTime();
            if (time > maxTime) {
                maxTime = time;
            }
        }
        return maxTime;
    }

    /**
     * Advertise start results are ignored; both loops repost on their own timers whatever the
     * outcome.
     */
    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }
}
