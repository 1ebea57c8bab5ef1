/*
 * Callback that receives a ScaleInfo; RealScaleInfoManager keeps the single registered instance.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

public interface RealScaleInfoListener {
    void onScaleInfo(ScaleInfo scaleInfo);
}
