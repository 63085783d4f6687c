// Stand-in for AMap's marker Animation (com.amap.api:3dmap).
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

/**
 * Held only: no marker plays it here.
 */
public abstract class Animation {
    long duration;
    Interpolator interpolator;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
