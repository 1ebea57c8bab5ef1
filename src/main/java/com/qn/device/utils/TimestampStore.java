package com.qn.device.utils;

import android.content.Context;

/**
 * When the config was last requested for each appId, kept in SharedPreferences.
 */
public class TimestampStore {

    public static TimestampStore create(Context context) {
        // TODO issue 2
        return new TimestampStore();
    }

    public long getLastTime(String appId, int defaultValue) {
        // TODO issue 2
        return defaultValue;
    }

    public void putLastTime(String appId, long time) {
        // TODO issue 2
    }
}
