/*
 * Registers one device MAC with a server off the main thread and reports the outcome through a
 * QNResultCallback. The task expects its execute arguments in the order app id, MAC, token. It
 * sends them through RegisterParamBuilder, decrypts the reply with EncryptUtils and reads the
 * reply's code field. A success code appends the MAC to the caller's registeredMacs list before
 * reporting OK, and onPostExecute then releases the callback.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.utils.BaseAsyncTask;
import com.qn.device.utils.RegisterParamBuilder;
import com.qn.device.listener.QNResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * 类描述：注册设备到服务器
 */
class DeviceRegisterTask extends BaseAsyncTask<String, Integer, Void, QNBleApi> {
    private QNResultCallback callback;
    /**
     * Owned by the caller; this task only appends to it, and only after a 20000 code.
     */
    private List<String> registeredMacs;
    public DeviceRegisterTask(QNBleApi qnBleApi, QNResultCallback callback, List<String> registeredMacs) {
        super(qnBleApi);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected void onPreExecute(QNBleApi qnBleApi) {

    }

    @Override
    protected Void doInBackground(QNBleApi qnBleApi, String... params) {
        // Indexes 0 to 2 are read before any check, so callers must pass at least three values.
        String appId = params[0];
        String mac = params[1];
        String token = params[2];
        // An empty argument ends the task after logging, and the callback is not invoked.
        if (TextUtils.isEmpty(appId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appId);
            return null;
        }
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
            return null;
        }
        if (TextUtils.isEmpty(token)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + token);
            return null;
        }
        try {
            String responseEncrypt = RegisterParamBuilder.requestRegister(appId, mac, token);
            // Any exception from the request or from decryption lands in the catch below, which
            // reports ERROR_REGISTER_DEVICE.
            String response = EncryptUtils.decrypt(responseEncrypt);
            if (!TextUtils.isEmpty(response)) {
                JSONObject result = new JSONObject(response);
                // getString throws when the code field is absent, which the catch also turns into
                // ERROR_REGISTER_DEVICE; the codes are compared ignoring case.
                String code = result.getString("code");
                if (code.equalsIgnoreCase("50000")) {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                } else if (code.equalsIgnoreCase("20000")) {
                    registeredMacs.add(mac);
                    callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                }
            } else {
                QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器数据返回数据为空");
                callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器请求错误：" + e.getMessage());
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
        }

        return null;
    }

    @Override
    protected void onPostExecute(QNBleApi qnBleApi, Void aVoid) {
        // Runs after doInBackground, where every callback call is made, so later results cannot
        // reach the caller.
        callback = null;
    }
}
