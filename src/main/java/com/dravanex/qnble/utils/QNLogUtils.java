/*
 * Each logging method writes to Logcat at its own priority, debug for log, info for logAndWrite
 * and error for error, then passes "tag: message" to the external listener if one is set. The
 * one-argument forms use the tag QNBle.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * Logs through android.util.Log and hands each line to the external log listener.
 */
public class QNLogUtils {
    private static final String TAG = "QNBle";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null" for Logcat.
        Log.d(tag, String.valueOf(msg));
        write(tag, msg);
    }

    public static void logAndWrite(String msg) {
        logAndWrite(TAG, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write(tag, msg);
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write(tag, msg);
    }

    public static void companyLog(String tag, String msg) {
        log(tag, msg);
    }

    public static void companyLog(String tag, String msg, String extra) {
        // extra is appended directly to msg with no separator.
        log(tag, msg + extra);
    }

    /**
     * Bytes as upper-case hex pairs separated by spaces; null gives an empty string.
     */
    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Each byte is masked to 0 to 255 first, so {0x0A, -1} gives "0A FF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static void write(String tag, String msg) {
        // The listener is read fresh on every call.
        QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (listener != null) {
            listener.onExternalLog(tag + ": " + msg);
        }
    }
}
