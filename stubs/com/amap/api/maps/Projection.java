// Stand-in for AMap's Projection (com.amap.api:3dmap): screen pixels to map points and back, in the
// Web Mercator projection at the camera's zoom, with the camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        double scale = scale(camera.zoom);
        return new Point((int) Math.round((x(point.longitude) - x(camera.target.longitude)) * scale + width / 2.0),
                (int) Math.round((y(point.latitude) - y(camera.target.latitude)) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = scale(camera.zoom);
        return latLng(x(camera.target.longitude) + (point.x - width / 2.0) / scale,
                y(camera.target.latitude) + (point.y - height / 2.0) / scale);
    }

    /** Pixels across the whole world at this zoom. */
    static double scale(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, from the west edge. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, from the north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
