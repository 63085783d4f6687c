// Stand-in for AMap's Marker (com.amap.api:3dmap): a point the map holds, with its title, snippet, icon
// and tag. The map that made it removes it and shows its info window.
package com.amap.api.maps.model;

import android.graphics.Point;
import com.amap.api.maps.model.animation.Animation;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Marker {
    private final Consumer<Marker> remover;
    private final Consumer<Marker> infoWindow;
    private final Function<Point, LatLng> fromScreen;
    private LatLng position;
    private Point pixel;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object object;
    private float zIndex;
    private Animation animation;

    public Marker(MarkerOptions options, Consumer<Marker> remover, Consumer<Marker> infoWindow, Function<Point, LatLng> fromScreen) {
        this.remover = remover;
        this.infoWindow = infoWindow;
        this.fromScreen = fromScreen;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    /** A marker pinned to a screen point is wherever the map shows under that point. */
    public LatLng getPosition() {
        return pixel != null ? fromScreen.apply(pixel) : position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        pixel = null;
    }

    public void setPositionByPixels(int x, int y) {
        pixel = new Point(x, y);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Nothing is drawn, so the marker stays where it is (where a jump that falls back would end). */
    public void startAnimation() {
    }

    public void showInfoWindow() {
        infoWindow.accept(this);
    }

    public void remove() {
        remover.accept(this);
    }
}
