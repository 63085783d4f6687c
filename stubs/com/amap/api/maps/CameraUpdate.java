// Stand-in for AMap's CameraUpdate (com.amap.api:3dmap): a change of the camera, made by CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera after this change, on a view of this size. */
    abstract CameraPosition apply(CameraPosition camera, int width, int height);
}
