/*
 * Defines the units as plain int constants 0 to 3, passed around as ints rather than as an enum.
 */
package com.qn.device.constant;

/**
 * Weight units an app sets in QNConfig; ModeConverter.toFlag turns each into the scale's flag.
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
}
