/*
 * Holds two flags, both false by default, that become the decoders' IndicateConfig when
 * QNUser.toBleUser converts a user.
 */
package com.qn.device.out;

import com.dravanex.scale.model.IndicateConfig;

/**
 * Which indicators a WSP scale shows for the user.
 */
public class QNIndicateConfig {
    private boolean showBmi;
    private boolean showBodyFat;

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public void setShowBodyFat(boolean showBodyFat) {
        this.showBodyFat = showBodyFat;
    }

    /**
     * Package-private, so only code in this package, such as QNUser, performs this conversion.
     */
    IndicateConfig toIndicateConfig() {
        return new IndicateConfig(showBmi, showBodyFat);
    }
}
