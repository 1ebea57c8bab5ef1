/*
 * Fills itself from one kitchen scale advertisement. KitchenScaleDecoder extracts the data bytes
 * and gives the weight, and byte 6 holds status bits that the four is-methods test with its
 * STEADY, PEEL, NEGATIVE and OVERLOAD masks.
 */
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.broadcastqs1.KitchenScaleDecoder;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale with the weight its advertisement carries (layout: KitchenScaleDecoder).
 */
public class QNBleKitchenDevice {
    private String mac;
    private String name;
    private String modeId;
    private double weight;
    private int status;

    public void buildData(ScanResult scanResult) {
        mac = scanResult.getMac();
        name = scanResult.getLocalName();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        byte[] data = KitchenScaleDecoder.kitchenData(scanResult);
        // A null result leaves weight and status from the previous call, so on a new instance all
        // four flags read false.
        if (data != null) {
            weight = KitchenScaleDecoder.weight(data);
            // Masking to 0 to 255 lets the flag tests see the byte as unsigned. The array must
            // have at least seven bytes.
            status = data[6] & 0xff;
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
     * In g; isNegative gives the sign.
     */
    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return (status & KitchenScaleDecoder.STEADY) != 0;
    }

    public boolean isPeel() {
        return (status & KitchenScaleDecoder.PEEL) != 0;
    }

    public boolean isNegative() {
        return (status & KitchenScaleDecoder.NEGATIVE) != 0;
    }

    public boolean isOverload() {
        return (status & KitchenScaleDecoder.OVERLOAD) != 0;
    }
}
