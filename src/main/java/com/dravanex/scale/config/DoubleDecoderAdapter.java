/*
 * Lets a caller send a WiFi network to a connected dual-mode scale through that scale's decoder.
 */
package com.dravanex.scale.config;

/**
 * A connected dual-mode scale that can be sent the network to join.
 */
public interface DoubleDecoderAdapter {
    void sendWIFIInfo(String ssid, String pwd, int securityType, int retry);
}
