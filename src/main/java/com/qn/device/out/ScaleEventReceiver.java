/*
 * Turns WSP-scale broadcasts into listener event codes for the devices this receiver has been
 * given. These include Wi-Fi setup, user sync, user register, visit and delete results, SN reads
 * and location sync. Like DataEventReceiver, it keeps a MAC-keyed device map filled by the
 * constructor and addDevice, plus a current user from setUser, and drops every intent while either
 * is missing. Most results become onScaleEventChange codes. A successful registration also updates
 * the user's index, and register-complete, SN and location results reach extra methods only when
 * the listener is a QNWspScaleDataListener.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：WSP秤事件广播接收类
 */

public class ScaleEventReceiver extends BroadcastReceiver {
    //1.正在设置WIFI
    //2.设置WIFI成功
    //3.设置WIFI失败
    //4.注册用户成功
    //5.注册用户失败
    //6.用户访问成功
    //7.用户访问失败
    //8.删除用户成功
    //9.删除用户失败
    private static final String TAG = "ScaleEventReceiver";
    /**
     * Keyed by getMac(); a broadcast whose address is not here triggers no callback, though most
     * branches still log the result.
     */
    private Map<String, QNBleDevice> devicesByMac = new HashMap<>();//缓存列表
    private QNScaleDataListener listener;
    /**
     * Receives updateUserIndex after a successful WSP registration, and that same object is then
     * handed to the listener.
     */
    private QNUser user;

    /**
     * A null device leaves the map empty, so every intent is dropped until addDevice supplies one;
     * the listener may be null because each dispatch checks it.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice curConnectDevice, @NonNull QNUser curBindUser, QNScaleDataListener listener) {
        if (null != curConnectDevice) {
            devicesByMac.put(curConnectDevice.getMac(), curConnectDevice);
        }
        this.user = curBindUser;
        this.listener = listener;
    }

    public void addDevice(QNBleDevice bleDevice) {
        if (null != bleDevice) {
            devicesByMac.put(bleDevice.getMac(), bleDevice);
        }
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both guards run before the action is read, so every branch, including SN and location,
        // is blocked while the user is null.
        if (intent == null) return;
        if (devicesByMac.isEmpty()) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // Only codes 20, 21 and 22 are handled here, mapped to events 1, 3 and 2. Unlike
                // DataEventReceiver, 34 and 35 are ignored.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (connectionState) {
                    case 20:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleEventChange(devicesByMac.get(address), 1);// wifi 秤设置外网信息开始
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤正在设置WIFI");
                        return;
                    case 21:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleEventChange(devicesByMac.get(address), 3);// wifi 秤设置外网信息失败
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤设置WIFI失败");
                        return;
                    case 22:
                        if (null != listener && null != devicesByMac.get(address)) {
                            listener.onScaleEventChange(devicesByMac.get(address), 2);// wifi  秤设置外网信息成功
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤设置WIFI成功");
                        return;
                }
                return;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                String syncAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (null != listener && null != devicesByMac.get(syncAddress)) {
                    // The result is read only after the listener and device are known, and a
                    // missing extra counts as failure. Success maps to 10 and failure to 11,
                    // values outside the 1 to 9 list above.
                    boolean success = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);// 同步用户信息结果
                    if (success) {
                        listener.onScaleEventChange(devicesByMac.get(syncAddress), 10);
                    } else {
                        listener.onScaleEventChange(devicesByMac.get(syncAddress), 11);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA"://WSP 注册用户
                String registerAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                // A missing result object ends processing before any callback.
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite(TAG, "WSP秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                if (null != listener && null != devicesByMac.get(registerAddress)) {
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(devicesByMac.get(registerAddress), 4);// 注册用户 成功
                    } else {
                        listener.onScaleEventChange(devicesByMac.get(registerAddress), 5);// 注册用户失败
                    }

                    // Runs only for a WSP listener after a successful registration. The user's
                    // index is taken from the result before the listener receives that user.
                    if (listener instanceof QNWspScaleDataListener && userRegisterResult.isSuccess() && (null != devicesByMac && null != user)) { //只有wsp才执行
                        user.updateUserIndex(userRegisterResult.getUserIndex());
                        ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devicesByMac.get(registerAddress), user);
                    }
                }

                QNLogUtils.log(TAG, "WSP秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":// 访问用户
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String visitAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite(TAG, "WSP秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (null != listener && null != devicesByMac.get(visitAddress)) {
                    // Only a visit result of exactly 1 counts as success; any other value reports
                    // 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(devicesByMac.get(visitAddress), 6);//用户访问成功
                    } else {
                        listener.onScaleEventChange(devicesByMac.get(visitAddress), 7);//用户访问失败
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":// 删除用户
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String deleteAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite(TAG, "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (null != listener && null != devicesByMac.get(deleteAddress)) {
                    // Only a delete result of exactly 1 reports 8; every other value reports 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(devicesByMac.get(deleteAddress), 8);//删除用户成功
                    } else {
                        listener.onScaleEventChange(devicesByMac.get(deleteAddress), 9);//删除用户失败
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
                String definedDeleteAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (userDefinedDeleteResult == null) {
                    QNLogUtils.logAndWrite(TAG, "WSP秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (null != listener && null != devicesByMac.get(definedDeleteAddress)) {
                    // Reports the same codes 8 and 9 as the plain delete branch, so listeners
                    // receive one pair of codes for both kinds of deletion.
                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        listener.onScaleEventChange(devicesByMac.get(definedDeleteAddress), 8);//删除用户成功
                    } else {
                        listener.onScaleEventChange(devicesByMac.get(definedDeleteAddress), 9);//删除用户失败
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN": //SN码
                // The SN is forwarded as received, possibly null. Non-WSP listeners get no
                // callback, yet the log still records the value.
                String sn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String snAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (null != listener && null != devicesByMac.get(snAddress)) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspReadSnComplete(devicesByMac.get(snAddress), sn);
                    }
                }
                QNLogUtils.log(TAG, "WSP秤获取SN结果: " + sn);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION": //设置地理位置
                // An absent extra counts as false, which the listener receives as a failed
                // location sync.
                boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String locationAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (null != listener && null != devicesByMac.get(locationAddress)) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devicesByMac.get(locationAddress) , result);
                    }
                }
                QNLogUtils.log(TAG, "WSP秤同步地理位置结果: " + result);
                break;
            default:
                break;
        }
    }
}
