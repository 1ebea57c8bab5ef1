/*
 * Fills itself from one advertisement. buildData takes the mac, name and model id from the scan
 * result, then has BaseBroadcastData decode the raw record bytes for the scale's category and
 * copies out the weight, steadiness and unit. Calling buildData again reuses the instance and
 * overwrites every field it reaches.
 */
package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A broadcast scale (type 120) with the weight its advertisement carries.
 */
public class QNBleBroadcastDevice {
    private String mac;
    private String name;
    private String modeId;
    private double weight;
    private boolean steady;
    private int unit;

    public void buildData(Context context, ScanResult scanResult) {
        mac = scanResult.getMac();
        name = scanResult.getLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        BaseBroadcastData data = BaseBroadcastData.buildData(scanResult.getScanRecord().getBytes(), ScaleBleUtils.checkScaleType(scanResult));
        // If BaseBroadcastData cannot decode the record, weight, steady and unit keep their
        // previous values, which are 0 and false on a new instance.
        if (data != null) {
            weight = data.getWeight();
            steady = data.isSteady();
            unit = data.getUnitType();
        }
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getModeId() {
        return modeId;
    }

    /**
     * In kg.
     */
    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return steady;
    }

    /**
     * The unit shown on the scale, as QNUnit (0 kg, 1 lb, 2 jin, 3 st).
     */
    public int getUnit() {
        return unit;
    }
}
