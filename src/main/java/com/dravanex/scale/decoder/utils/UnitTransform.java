/*
 * Static maps in both directions between unit flags and broadcast unit codes. Flags 1, 2, 4 and 8
 * map to codes 0 to 3. The one-argument form assumes the scale supports st.
 */
package com.dravanex.scale.decoder.utils;

/**
 * Between the SDK's unit flags (ModeConverter.toFlag: 1 kg, 2 lb, 4 jin, 8 st) and the unit codes
 * broadcast scales use (0 kg, 1 lb, 2 jin, 3 st).
 */
public class UnitTransform {

    public static int bleToBroadcast(int unit) {
        return bleToBroadcast(unit, true);
    }

    /**
     * A scale without the st unit shows lb instead; other flags give kg.
     */
    public static int bleToBroadcast(int unit, boolean supportStUnit) {
        // Example: 0x08 gives 3, or 1 on a scale without st; any other flag, 0x01 included, gives
        // 0.
        switch (unit) {
            case 0x02:
                return 1;
            case 0x04:
                return 2;
            case 0x08:
                return supportStUnit ? 3 : 1;
            default:
                return 0;
        }
    }

    public static int broadcastToBle(int unit, boolean supportStUnit) {
        switch (unit) {
            case 1:
                return 0x02;
            case 2:
                return 0x04;
            case 3:
                // Without st support, code 3 maps back to the lb flag, as bleToBroadcast maps st
                // to lb; unknown codes give the kg flag.
                return supportStUnit ? 0x08 : 0x02;
            default:
                return 0x01;
        }
    }
}
