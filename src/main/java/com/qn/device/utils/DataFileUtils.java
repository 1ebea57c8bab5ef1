/*
 * Reads and writes config text as UTF-8. The cached copy lives at one fixed name under the app's
 * files dir; reads take any readable path. Failures are logged and returned as "" or false instead
 * of being thrown.
 */
package com.qn.device.utils;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The config file: read from a plain file path, and the cached copy of the server's reply in the
 * app's files dir.
 */
public class DataFileUtils {
    private static final String TAG = "DataFileUtils";
    private static final String LOCAL_FILE = "qn_sdk_config";

    public static String getLocalFilePath(Context context) {
        // The same fixed name every call, so writeFile, hasLocalData and reads of this path all
        // refer to one file.
        return new File(context.getFilesDir(), LOCAL_FILE).getAbsolutePath();
    }

    public static boolean hasLocalData(Context context) {
        // File.length() is 0 for a missing file as well as an empty one, so both count as no local
        // data.
        return new File(getLocalFilePath(context)).length() > 0;
    }

    public static boolean isFileAvailable(Context context, String path) {
        // Null, a directory or an unreadable file all give false.
        return path != null && new File(path).isFile() && new File(path).canRead();
    }

    /**
     * The file's text, or "" when it can't be read.
     */
    public static String readFile(Context context, String path) {
        try {
            // Reads the whole file into memory in one call.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "读取文件失败:" + path + "," + e);
            // A read failure looks the same to callers as an empty file.
            return "";
        }
    }

    /**
     * Replaces the cached copy; false when it can't be written.
     */
    public static boolean writeFile(Context context, String content) {
        // Opening the stream truncates the old copy before anything is written.
        try (OutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "写文件失败:" + e);
            return false;
        }
    }
}
