/*
 * Static holder for the last accepted config, with its appId and timestamp copied out on save.
 */
package com.qn.device.utils;

import com.qn.device.filedata.FileData;

/**
 * The config file that last passed init's checks.
 */
public class SdkConfigStore {
    /**
     * Empty with a null storedData until the first save; afterwards all three fields come from the
     * same FileData.
     */
    public static String storedAppId = "";
    public static long storedTimeStamp;
    public static FileData storedData;

    public static void save(FileData data) {
        storedData = data;
        storedAppId = data.getAppId();
        storedTimeStamp = data.getUpdateTimeStamp();
    }
}
