// Stand-in for AMap's CameraUpdateFactory (com.amap.api:3dmap).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    /**
     * Only fitted bounds are capped at this zoom; a zoom given to zoomTo or newLatLngZoom is kept
     * as it is, where AMap holds the camera within its zoom range.
     */
    private static final float MAX_ZOOM = 20f;

    private static CameraUpdate update(final LatLng target, final Float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return new CameraPosition(target == null ? camera.target : target, zoom == null ? camera.zoom : zoom);
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return update(target, null);
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return update(target, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(target, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return update(null, zoom);
    }

    /** Centres the bounds and zooms so that they fit the view, keeping padding pixels free at each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
                double fit = Math.min(Math.max(1, width - 2 * padding) / (Projection.scale(0) * (east - west)),
                        Math.max(1, height - 2 * padding) / (Projection.scale(0) * (south - north)));
                float zoom = (float) Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2));
                return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), zoom);
            }
        };
    }
}
