/*
 * Base for broadcast decoders: holds the scale, user and callback, plus the helpers that
 * subclasses' decodeData use. reportBroadcast parses a packet with BaseBroadcastData for the
 * scale's category and reports through MeasureCallback: onStartMeasure, then either a realtime
 * weight with state 6 or, for a new steady measure code, state 7, onGetData with a
 * ScaleMeasuredBean, and state 9. lastMeasureCode is per-instance state, so duplicate steady
 * packets are suppressed only if one decoder handles them all.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BaseBroadcastData;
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
    /**
     * Measure code of the last steady packet reported; it starts at -1, so a first steady packet
     * with any code from 0 up is reported.
     */
    private int lastMeasureCode = -1;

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
        mCallback.onMeasureStateChange(newState);
    }

    protected BleScaleData buildData(double weight, Date measureTime, int resistance, int resistance500, boolean heartRate) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance(resistance);
        data.setResistance500(resistance500);
        return data;
    }

    /**
     * Pairs the reading with the user that decodeData reports for; mUser may have been replaced
     * through setUser.
     */
    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    /**
     * A broadcast scale without pairing: the first packet starts the measurement (so its reading
     * counts), an unsteady one is a realtime weight, a steady one the measurement, once for each
     * measure code. Bytes that are no advertisement of this scale's category are dropped.
     */
    protected void reportBroadcast(byte[] bytes) {
        BaseBroadcastData data = BaseBroadcastData.buildData(bytes, mScale.getScaleCategory());
        if (data == null) {
            return;
        }
        // Fires for every accepted packet, steady or not, so the measurer sees it many times in
        // one measurement.
        mCallback.onStartMeasure();
        if (!data.isSteady()) {
            mCallback.onGetRealTimeWeight(data.getWeight(), 0);
            // State 6 is sent again with every unsteady packet; there is no check for an unchanged
            // state here.
            changeMeasureState(6);
            return;
        }
        // A scale repeats a steady packet while it advertises; comparing measure codes reports
        // each result once. Example: codes 5, 5, 6 give two results.
        if (data.getMeasureCode() == lastMeasureCode) {
            return;
        }
        lastMeasureCode = data.getMeasureCode();
        // State 7 before the data and 9 after it frame the result for listeners.
        changeMeasureState(7);
        mCallback.onGetData(buildBean(buildData(data.getWeight(), new Date(), data.getResistanceValue(), 0, false), mUser));
        changeMeasureState(9);
    }
}
