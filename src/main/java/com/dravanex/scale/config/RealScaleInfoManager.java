/*
 * Single process-wide slot for the RealScaleInfoListener. The slot starts unset, so code that
 * reads it through getRealScaleInfoListener must allow for null.
 */
package com.dravanex.scale.config;

/**
 * Holds the listener told when a broadcast scale's unit changes.
 */
public class RealScaleInfoManager {
    private static final RealScaleInfoManager instance = new RealScaleInfoManager();
    /**
     * Holds one listener only: a second call to the setter replaces the first.
     */
    private RealScaleInfoListener realScaleInfoListener;

    private RealScaleInfoManager() {
    }

    public static RealScaleInfoManager getInstance() {
        return instance;
    }

    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener realScaleInfoListener) {
        this.realScaleInfoListener = realScaleInfoListener;
    }
}
