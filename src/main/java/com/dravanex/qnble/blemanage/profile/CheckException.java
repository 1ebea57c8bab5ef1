/*
 * Sends the shared error broadcast with the given code and a message built from it, so code 5
 * gives "check error 5"; unlike BleProfileServiceManager's errors, it carries no device address.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reports a check failure as the error broadcast that BleEventReceiver reads.
 */
public class CheckException {

    public static void sendCheckException(Context context, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", "check error " + errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
