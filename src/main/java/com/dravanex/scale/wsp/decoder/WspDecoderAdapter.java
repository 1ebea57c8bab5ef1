package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the WSP scale's characteristics for its callback.
 */
public class WspDecoderAdapter {
    private final List<ScaleMeasuredBean> storeData = new ArrayList<>();

    public WspDecoderAdapter(BleScale scale, BleUser user, WspCallback callback) {
        // TODO issue 6
    }

    public void decode(BluetoothGattCharacteristic characteristic, int status) {
        // TODO issue 6
    }

    public List<ScaleMeasuredBean> getStoreData() {
        return storeData;
    }

    public void sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        // TODO issue 6
    }
}
