/*
 * Lists four shapes whose int codes match their declaration order: SHAPE_NONE is 0 and
 * SHAPE_STRONG is 3.
 */
package com.qn.device.constant;

/**
 * The user's body shape, which with the goal picks the body fat algorithm.
 */
public enum UserShape {
    SHAPE_NONE(0), SHAPE_SLIM(1), SHAPE_NORMAL(2), SHAPE_STRONG(3);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
