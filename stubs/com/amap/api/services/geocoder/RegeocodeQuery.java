// Stand-in for AMap search's RegeocodeQuery (com.amap.api:search): a point, and how far around it to look
// (the place list is in AMap's coordinates, the only type its callers give).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
