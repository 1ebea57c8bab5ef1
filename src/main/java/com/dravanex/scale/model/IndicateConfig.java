/*
 * Immutable pair of display flags, set once in the constructor. It is Serializable so it can
 * travel inside a serialized BleUser.
 */
package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * Which indicators a WSP scale shows on its screen after a measurement.
 */
public class IndicateConfig implements Serializable {
    private final boolean showBmi;
    private final boolean showBodyFat;

    public IndicateConfig(boolean showBmi, boolean showBodyFat) {
        this.showBmi = showBmi;
        this.showBodyFat = showBodyFat;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public boolean isShowBodyFat() {
        return showBodyFat;
    }
}
