// Stand-in for AMap's location client (com.amap.api:location), a device service: it reports the
// device's own position from Android's LocationManager (the GPS provider). Started, it hands over the
// last known fix and then every new one until stopped; with the provider off it reports null, as no
// position can be had. Fixes reach the listener on the main looper, so a listener set just after
// startLocation still gets them.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static final long INTERVAL_MS = 2000;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationListener deviceListener = this::report;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mainHandler.post(() -> report(null));
            return;
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) mainHandler.post(() -> report(last));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0, deviceListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        mainHandler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(deviceListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report(Location fix) {
        if (listener != null) listener.onLocationChanged(fix == null ? null : new AMapLocation(fix));
    }
}
