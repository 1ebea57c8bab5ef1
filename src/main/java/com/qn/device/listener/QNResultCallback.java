/*
 * Reports an outcome as an int code and a message, the same pair CheckStatus carries.
 */
package com.qn.device.listener;

public interface QNResultCallback {
    void onResult(int code, String msg);
}
