/*
 * Both methods default to doing nothing, so an implementer overrides only the events it needs.
 */
package com.dravanex.scale.decoder.broadcastqs1;

/**
 * Told when a one-to-one broadcast scale pairs with this phone or with another one.
 */
public interface PairingListener {
    default void onPaired() {
    }

    default void onPairedByOtherDevice() {
    }
}
