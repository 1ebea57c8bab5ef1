package com.qn.device.utils;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body fat algorithm for a user.
 */
public class AlgorithmMatcher {

    /**
     * -1 when the pair is rejected; 0 or 10 when the device's default applies.
     */
    public static int match(UserShape shape, UserGoal goal) {
        // TODO issue 2
        return 0;
    }

    /**
     * The WSP algorithm for an athlete type and a matched algorithm.
     */
    public static int match(int athleteType, int algorithm) {
        // TODO issue 2
        return algorithm;
    }
}
