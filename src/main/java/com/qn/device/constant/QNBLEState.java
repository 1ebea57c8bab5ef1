/*
 * Lists five Bluetooth states in a fixed order, with ordinals 0 for Unknown to 4 for PoweredOn.
 */
package com.qn.device.constant;

/**
 * The phone's Bluetooth state; getCurSystemBleState reports its ordinal.
 */
public enum QNBLEState {
    Unknown, Unsupported, Unauthiorized, PoweredOff, PoweredOn
}
