/*
 * Maps a user's shape and goal to an algorithm code through a fixed 4 by 4 table, and lets an
 * athlete type override the result.
 */
package com.qn.device.utils;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body fat algorithm for a user. Shape and goal come as a pair: both NONE leaves the
 * device's default (0), one without the other is rejected (-1). Codes: 10 the generic algorithm
 * (the device's default applies too), 1 lean build, 2 higher body fat, 3 athletic build.
 */
public class AlgorithmMatcher {
    public static final int ATHLETE = 3;

    /**
     * Rows: shape NONE, SLIM, NORMAL, STRONG; columns: goal NONE, LOSE_FAT, STAY_HEALTH,
     * GAIN_MUSCLE. A slim user aiming to lose fat has no algorithm.
     */
    private static final int[][] TABLE = {
            {0, -1, -1, -1},
            {-1, -1, 10, 1},
            {-1, 2, 10, 1},
            {-1, 2, 3, 3},
    };

    /**
     * -1 when the pair is rejected; 0 or 10 when the device's default applies.
     */
    public static int match(UserShape shape, UserGoal goal) {
        // Indexes the table directly by getCode(), so both codes must lie in 0 to 3; for example a
        // shape code of 2 with a goal code of 1 reads TABLE[2][1] and returns 2. A code outside
        // that range throws ArrayIndexOutOfBoundsException.
        return TABLE[shape.getCode()][goal.getCode()];
    }

    /**
     * The WSP algorithm: an athlete (type 1) gets the athletic one, anyone else keeps the matched
     * algorithm.
     */
    public static int match(int athleteType, int algorithm) {
        // Only athleteType 1 overrides; any other value returns algorithm unchanged, including a
        // rejected -1.
        return athleteType == 1 ? ATHLETE : algorithm;
    }
}
