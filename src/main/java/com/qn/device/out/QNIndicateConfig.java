package com.qn.device.out;

/**
 * Which indicators a WSP scale shows for the user.
 */
public class QNIndicateConfig {
    // TODO issue 6
}
