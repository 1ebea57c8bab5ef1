/*
 * Receives every SDK log line as "tag: message".
 */
package com.dravanex.qnble.utils;

public interface QNExternalLogListener {
    int maxFileSave();

    void onExternalLog(String s);
}
