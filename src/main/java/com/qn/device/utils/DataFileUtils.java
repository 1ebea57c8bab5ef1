package com.qn.device.utils;

import android.content.Context;

/**
 * The config file: read from a path, and the cached copy in the app's files dir.
 */
public class DataFileUtils {

    public static String getLocalFilePath(Context context) {
        // TODO issue 2
        return null;
    }

    public static boolean hasLocalData(Context context) {
        // TODO issue 2
        return false;
    }

    public static boolean isFileAvailable(Context context, String path) {
        // TODO issue 2
        return false;
    }

    public static String readFile(Context context, String path) {
        // TODO issue 2
        return "";
    }

    public static boolean writeFile(Context context, String content) {
        // TODO issue 2
        return false;
    }
}
