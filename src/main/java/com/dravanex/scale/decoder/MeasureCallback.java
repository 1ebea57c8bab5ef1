/*
 * Implemented by a measurer. BaseDecoder.reportBroadcast calls onStartMeasure, onGetRealTimeWeight
 * with weightRatio 0, onMeasureStateChange with states 6, 7 and 9, and onGetData.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * What a broadcast decoder reports to its measurer.
 */
public interface MeasureCallback {
    void onMeasureStateChange(int newState);

    void onGetRealTimeWeight(double weight, double weightRatio);

    void onGetData(ScaleMeasuredBean scaleMeasuredBean);

    void onGetStoreData(List<ScaleMeasuredBean> bodyFatDataList);

    void onStartMeasure();

    void onStopMeasure();
}
