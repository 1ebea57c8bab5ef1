package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

public class DefaultFatAndBmiLevelAdapter implements FatAndBmiLevelAdapter {
    @Override
    public int getBodyfatLevel(BleScaleData data) {
        // TODO issue 4
        return 0;
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        // TODO issue 4
        return 0;
    }
}
