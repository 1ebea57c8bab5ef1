package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * Which indicators a WSP scale shows on its screen.
 */
public class IndicateConfig implements Serializable {
    // TODO issue 6: the fields WspCommandSender.sendIndicateConfig sends
}
