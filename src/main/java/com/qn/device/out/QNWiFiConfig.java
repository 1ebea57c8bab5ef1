/*
 * Holds the network name and password given to a dual-mode scale, and checks both by their length
 * in UTF-8 bytes rather than in characters.
 */
package com.qn.device.out;

import java.nio.charset.StandardCharsets;

/**
 * The network a dual-mode scale joins.
 */
public class QNWiFiConfig {
    private String ssid;
    private String pwd;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * An SSID is 1 to 32 bytes.
     */
    public boolean checkSSIDVail() {
        // Length is counted in bytes, so a name of 11 Chinese characters is 33 bytes and fails
        // even though it is only 11 characters long.
        return ssid != null && !ssid.isEmpty() && ssid.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    /**
     * An open network has no password; a WPA passphrase is 8 to 63 bytes.
     */
    public boolean checkPWDVail() {
        // Null and empty are both treated as an open network, so they pass.
        if (pwd == null || pwd.isEmpty()) {
            return true;
        }
        int length = pwd.getBytes(StandardCharsets.UTF_8).length;
        return length >= 8 && length <= 63;
    }
}
