// Stand-in for AMap's MyLocationStyle (com.amap.api:3dmap): how the map draws the device's position.
package com.amap.api.maps.model;

public class MyLocationStyle {
    int myLocationType;
    boolean showMyLocation = true;
    int strokeColor, radiusFillColor;

    /**
     * Held only: the camera never follows or centres on the device here, whatever type is set.
     */
    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        showMyLocation = show;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }
}
