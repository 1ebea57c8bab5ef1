/*
 * Process-wide holder, reached through getInstance, for the decoder of the connected dual-mode
 * scale and of the connected WSP scale, so code outside the connection can send the scale its
 * network. Both fields start null and stay null until a setter stores a decoder; nothing here
 * clears them, so readers must check for null.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;

/**
 * The decoders of the connected dual-mode and WSP scales, for callers outside the connection.
 */
public class DecoderAdapterManager {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final DecoderAdapterManager instance = new DecoderAdapterManager();
    private DoubleDecoderAdapter doubleDecoderAdapter;
    private WspDecoderAdapter doubleWspDecoderAdapter;

    private DecoderAdapterManager() {
    }

    public static DecoderAdapterManager getInstance() {
        return instance;
    }

    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    public void setDoubleDecoderAdapter(DoubleDecoderAdapter doubleDecoderAdapter) {
        this.doubleDecoderAdapter = doubleDecoderAdapter;
    }

    public WspDecoderAdapter getDoubleWspDecoderAdapter() {
        return doubleWspDecoderAdapter;
    }

    public void setDoubleWspDecoderAdapter(WspDecoderAdapter doubleWspDecoderAdapter) {
        this.doubleWspDecoderAdapter = doubleWspDecoderAdapter;
    }
}
