/*
 * Defines a single callback that receives SDK log text as one String.
 */
package com.qn.device.listener;

public interface QNLogListener {
    void onLog(String log);
}
