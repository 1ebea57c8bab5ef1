/*
 * Turns scale broadcasts into listener callbacks for the devices this receiver has been given.
 * Each intent's device address is looked up in a MAC-keyed map filled by the constructor and
 * addDevice, and broadcasts from addresses not in the map are dropped, so a device must be added
 * before its data is delivered. Real-time measurements and stored records are converted into
 * QNScaleData and QNScaleStoreData objects, while weight, battery and connection-state broadcasts
 * are forwarded as plain values. Nothing is dispatched while the map is empty or the current user,
 * set through the constructor or setUser, is null.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 功能描述：数据接收类
 */

public class DataEventReceiver extends BroadcastReceiver {
    private QNScaleDataListener listener;
    /**
     * Keyed by each device's getMac() value and matched against the address extra of every
     * broadcast; adding a device with the same MAC replaces the earlier entry.
     */
    private Map<String, QNBleDevice> devicesByMac = new HashMap<>();//缓存列表
    /**
     * Passed into the conversion of real-time measurements; while it is null onReceive ignores
     * every intent.
     */
    private QNUser user;

    public DataEventReceiver(@NonNull QNBleDevice curConnectDevice, @NonNull QNUser curBindUser, QNScaleDataListener listener) {
        if (null != curConnectDevice) {
            devicesByMac.put(curConnectDevice.getMac(), curConnectDevice);
        }
        this.user = curBindUser;
        this.listener = listener;
    }

    /**
     * Lets one receiver serve several scales at once; null is ignored rather than stored.
     */
    public void addDevice(QNBleDevice bleDevice) {
        if (null != bleDevice) {
            devicesByMac.put(bleDevice.getMac(), bleDevice);
        }
    }

    /**
     * Takes effect from the next broadcast; passing null stops all dispatch until a user is set
     * again.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Both guards run before the action is read, so even broadcasts that never use the user,
        // such as battery, are dropped while it is null.
        if (devicesByMac.isEmpty()) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            /**
             * 实时数据
             */
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA": {
                // Needs both a measured bean that carries data and a device address; if either is
                // missing the branch ends without logging.
                ScaleMeasuredBean result = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData scaleData = result == null ? null : result.getData();
                if (scaleData == null || address == null) return;
                // When this branch runs the lookup has just failed, so the second value in the log
                // message is always null.
                if (null == devicesByMac.get(address)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + address + ";mCurDevice:" + devicesByMac.get(address));
                    return;
                }
                // The user passed in is whichever one is set when the broadcast arrives, so a
                // setUser call between measurements changes the user used for later conversions.
                QNScaleData qnScaleData = new QNScaleData().convertData(devicesByMac.get(address), scaleData, user);
                if (null != listener) {
                    listener.onGetScaleData(devicesByMac.get(address), qnScaleData);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实时数据");
            }
            break;
            /**
             * 存储数据
             */
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA": {
                List<ScaleMeasuredBean> storeDatas = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");

                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Unlike the real-time branch, the address is checked before the payload, so an
                // unknown device is logged even when it sent no records.
                if (null == devicesByMac.get(address)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + address + ";mCurDevice:" + devicesByMac.get(address));
                    return;
                }
                if (storeDatas == null || storeDatas.isEmpty()) return;
                // The loop runs over a copy of the intent's list rather than the list itself.
                CopyOnWriteArrayList<ScaleMeasuredBean> scaleDatas = new CopyOnWriteArrayList<ScaleMeasuredBean>();
                scaleDatas.addAll(storeDatas);
                CopyOnWriteArrayList<QNScaleStoreData> qnStoreDataList = new CopyOnWriteArrayList<>();
                for (final ScaleMeasuredBean scaleData : scaleDatas) {
                    // Null beans and beans without data are skipped, so the delivered list can be
                    // shorter than the received one, even empty.
                    if (scaleData == null || scaleData.getData() == null) continue;

                    QNScaleStoreData qnStoreData = new QNScaleStoreData();
                    // 协议类型1为WSP秤
                    if (scaleData.getScaleProtocolType() == 1) {

                        //WSP秤比较特殊走这里 -> 在测量结束前不知道当前测量用户
                        BleUser wspBleUser = scaleData.getUser();
                        // Only an index above zero that is also not 0xff attaches a user and marks
                        // the record as matched. For example, index 3 sets both, while index 0 or
                        // 0xff leaves the record with no user.
                        if (wspBleUser.getUserIndex() > 0 && wspBleUser.getUserIndex() != 0xff) {
                            qnStoreData.setUser(new QNUser().fromBleUser(wspBleUser));
                            qnStoreData.setUserMatched(true);
                        }
                    }


                    // The return value replaces qnStoreData, so the list holds whatever
                    // buildStoreData returns.
                    qnStoreData = qnStoreData.buildStoreData(scaleData.getData(),devicesByMac.get(address));
                    qnStoreDataList.add(qnStoreData);
                }
                // Fires even when every record was skipped, in which case the listener receives an
                // empty list.
                if (null != listener) {
                    listener.onGetStoredScale(devicesByMac.get(address), qnStoreDataList);
                }
                QNLogUtils.log("DataEventReceiver", "获取到存储数据");
            }
            break;
            /**
             * 实时体重
             */
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT": {
                // A missing weight extra yields 0.0, which is still forwarded and logged.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0.00);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Forwarding needs both a listener and a known address, but the log line below
                // runs either way.
                if (null != listener && null != devicesByMac.get(address)) {
                    listener.onGetUnsteadyWeight(devicesByMac.get(address), weight);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实际体重：" + weight);
            }
            break;
            /**
             * 电量
             */
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA": {
                int battery = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Zero, which is also the default when the extra is absent, counts as no reading,
                // so there is neither a callback nor a log entry.
                if (battery != 0) {
                    if (null != listener && null != devicesByMac.get(address)) {
                        listener.onGetElectric(devicesByMac.get(address), battery);
                    }
                    QNLogUtils.log("DataEventReceiver", "获取到电量：" + battery);
                }
            }
            break;

            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // State codes are not passed straight through: 5 to 9 keep their value, 20 becomes
                // 10, 21 and 35 become 12, and 22 and 34 become 11. Any other code, including the
                // default 0, is ignored.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (connectionState) {
                    case 5:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 5);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 6:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 6);//正在测试实时体重
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 7:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 7);//正在测试生物阻抗
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 8:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 8);//正在测试心率
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case 9:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 9);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                    case 20:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 10);//开始设置wifi
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    //wifi联网失败
                    case 21:
                    case 35:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 12);//设置wifi失败
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    //wifi联网成功
                    case 22:
                    case 34:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleStateChange(devicesByMac.get(address), 11);//设置wifi成功
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                }
            }
            break;

            default:
                break;
        }
    }
}
