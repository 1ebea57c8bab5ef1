/*
 * Lists four goals, each carrying an int code equal to its position, from 0 for GOAL_NONE to 3 for
 * GOAL_GAIN_MUSCLE.
 */
package com.qn.device.constant;

/**
 * The user's goal, which with the shape picks the body fat algorithm.
 */
public enum UserGoal {
    GOAL_NONE(0), GOAL_LOSE_FAT(1), GOAL_STAY_HEALTH(2), GOAL_GAIN_MUSCLE(3);

    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
