/*
 * Stores the last request time per appId in a private SharedPreferences file.
 */
package com.qn.device.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the config was last requested for each appId, kept in SharedPreferences.
 */
public class TimestampStore {
    private static final String PREFS = "qn_sdk_timestamps";
    private final SharedPreferences prefs;

    private TimestampStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static TimestampStore create(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return new TimestampStore(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /**
     * The appId itself is the key, so each appId has its own entry; the int default is widened to
     * long.
     */
    public long getLastTime(String appId, int defaultValue) {
        return prefs.getLong(appId, defaultValue);
    }

    public void putLastTime(String appId, long time) {
        // apply() makes the value readable at once and writes it to disk in the background.
        prefs.edit().putLong(appId, time).apply();
    }
}
