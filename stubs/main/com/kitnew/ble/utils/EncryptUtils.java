package com.kitnew.ble.utils;

/**
 * Stand-in for the maker's decryption of the SDK licence file and of its server's replies. The
 * real one holds a key that can't be had, so this one holds none and refuses: decrypt returns null
 * for every input, and init, registration and generateScaleData end at the licence.
 */
public class EncryptUtils {

    public static String decrypt(String data) {
        return null;
    }
}
