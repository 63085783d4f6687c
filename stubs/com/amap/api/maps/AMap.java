// Stand-in for AMap's AMap (com.amap.api:3dmap), the map of a MapView: it keeps the markers, circles,
// camera and listeners. Camera moves report to the camera listeners at once; the device's position
// (Android's LocationManager, GPS provider) reaches the my-location listeners while the location
// display is on and the view runs.
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    /** How near (pixels) a tap must be to a marker's point to hit it. */
    private static final int TAP_RADIUS = 48;
    private final MapView view;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationListener deviceListener = this::onDeviceLocation;
    private final List<Marker> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private final List<OnMyLocationChangeListener> myLocationListeners = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraListeners = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10f);
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private InfoWindowAdapter infoWindowAdapter;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private Marker infoWindowMarker;
    private boolean myLocationEnabled, paused, destroyed, locating;

    AMap(MapView view) {
        this.view = view;
        locationManager = (LocationManager) view.getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        for (OnCameraChangeListener listener : new ArrayList<>(cameraListeners)) listener.onCameraChange(camera);
        for (OnCameraChangeListener listener : new ArrayList<>(cameraListeners)) listener.onCameraChangeFinish(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker, this::showInfoWindow,
                point -> getProjection().fromScreenLocation(point));
        markers.add(marker);
        return marker;
    }

    /** Every marker the map holds: the stand-in draws none, so none is off screen. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Returns nothing, unlike AMap, whose addCircle returns the Circle it draws; here the options
     * are only kept and nothing is drawn.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListeners.add(listener);
    }

    /** The one camera listener: it replaces any added before. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListeners.clear();
        cameraListeners.add(listener);
    }

    public void addOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListeners.add(listener);
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocating();
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        updateLocating();
    }

    void destroy() {
        destroyed = true;
        updateLocating();
    }

    void onLoaded() {
        if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
    }

    /** Starts or stops following the device's position; on start the last known one is shown first. */
    private void updateLocating() {
        // Only the device's GPS provider is used: with it off, no position arrives, and turning it
        // on is noticed only at the next setMyLocationEnabled, pause, resume or destroy.
        boolean on = myLocationEnabled && !paused && !destroyed
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (on == locating) return;
        locating = on;
        if (!on) {
            locationManager.removeUpdates(deviceListener);
            mainHandler.removeCallbacksAndMessages(null);
            return;
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) mainHandler.post(() -> onDeviceLocation(last));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, deviceListener, Looper.getMainLooper());
    }

    private void onDeviceLocation(Location location) {
        for (OnMyLocationChangeListener listener : new ArrayList<>(myLocationListeners)) listener.onMyLocationChange(location);
    }

    /** A drag moves the map with the finger: the point under it stays under it. */
    void dragBy(float dx, float dy) {
        LatLng target = getProjection().fromScreenLocation(new Point(Math.round(view.getWidth() / 2f - dx), Math.round(view.getHeight() / 2f - dy)));
        camera = new CameraPosition(target, camera.zoom);
        for (OnCameraChangeListener listener : new ArrayList<>(cameraListeners)) listener.onCameraChange(camera);
    }

    void dragEnded() {
        for (OnCameraChangeListener listener : new ArrayList<>(cameraListeners)) listener.onCameraChangeFinish(camera);
    }

    /** A tap on a marker (the top one at that point) clicks it; unless the listener takes the click, its info window opens. */
    void tap(float x, float y) {
        Marker hit = null;
        Projection projection = getProjection();
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            // A tap hits within TAP_RADIUS of the marker's point, not its drawn icon as in AMap;
            // among equal z-indexes, the marker added last wins because of the >= test.
            if (Math.hypot(point.x - x, point.y - y) <= TAP_RADIUS && (hit == null || marker.getZIndex() >= hit.getZIndex())) hit = marker;
        }
        if (hit != null && (markerClickListener == null || !markerClickListener.onMarkerClick(hit))) hit.showInfoWindow();
    }

    private void showInfoWindow(Marker marker) {
        // Without an adapter, no window opens, whereas AMap then shows its own default window with
        // the title and snippet.
        if (infoWindowAdapter == null) return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        infoWindowMarker = marker;
        view.showInfoWindow(window != null ? window : infoWindowAdapter.getInfoContents(marker));
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            view.showInfoWindow(null);
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }
}
