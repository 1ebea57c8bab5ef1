package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;
import java.util.UUID;

/**
 * A broadcast scale decoder: turns advertisement bytes into measurements for its callback.
 */
public abstract class BaseDecoder {
    protected BleScale mScale;
    protected BleUser mUser;
    protected MeasureCallback mCallback;
    protected int bleVersion;
    protected int scaleVersion;

    public BaseDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        mScale = scale;
        mUser = user;
        mCallback = callback;
    }

    public abstract void decodeData(UUID characterId, byte[] data);

    public void setScale(BleScale scale) {
        mScale = scale;
    }

    public void setUser(BleUser user) {
        mUser = user;
    }

    protected void changeMeasureState(int newState) {
        // TODO issue 5
    }

    protected BleScaleData buildData(double weight, Date measureTime, int resistance, int resistance500, boolean heartRate) {
        // TODO issue 5
        return new BleScaleData();
    }

    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        // TODO issue 5
        return new ScaleMeasuredBean();
    }
}
