package com.dravanex.scale.decoder.utils;

/**
 * Between the SDK's units and the unit codes broadcast scales use.
 */
public class UnitTransform {

    public static int bleToBroadcast(int unit) {
        // TODO issue 5
        return unit;
    }

    public static int bleToBroadcast(int unit, boolean supportStUnit) {
        // TODO issue 5
        return unit;
    }

    public static int broadcastToBle(int unit, boolean supportStUnit) {
        // TODO issue 5
        return unit;
    }
}
