/*
 * Implemented by the connection that owns a WspDecoderAdapter. The decoder calls the on... methods
 * to report results and the other methods to get something sent: sendRawBytes for WiFi frames,
 * requestUserList after a refused register, and resyncUser to consent again.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;

/**
 * What the WSP decoder reports and asks of its connection.
 */
public interface WspCallback {
    void startMeasure();

    /**
     * True after an accepted consent, false after a refused one.
     */
    void setSyncFlag(boolean flag);

    /**
     * From the decoder, only the mapped WiFi states arrive here.
     */
    void onMeasureStateChange(int newState);

    void onGetRealTimeWeight(double weight, double resistance);

    void onGetData(ScaleMeasuredBean scaleMeasuredBean);

    void onGetStoreData(List<ScaleMeasuredBean> storeData);

    void onUserRegistered(UserRegisterResult userRegisterResult);

    void onUserVisited(UserVisitResult userVisitResult);

    void onUserSyncDone();

    void requestUserList();

    void sendRawBytes(byte[] data);

    void resyncUser();

    void onSyncFlagChanged(boolean syncFlag);

    void onUserDefinedDeleted(UserDefinedDeleteResult userDefinedDeleteResult);

    void onVisitorWeight(double weightKg);

    void onCheckError(int errorCode);

    void onSettingsChanged(boolean success);

    void onWifiMessage(String message);

    void onWeightResult(double weightKg, boolean isStable, double resistance);
}
