/*
 * Shows a native map as a Flutter platform view and lets Dart drive it over a method channel made
 * for each view. create builds the map, places a default locator marker, installs the info-window
 * adapter and registers the map listeners. After that, onMethodCall sends each Dart request to a
 * private helper that adds, clears or selects markers, runs a nearby search or starts a one-shot
 * location fix. Results go back to Dart as channel calls named refresh, didSelected and poiResult.
 * Every view this factory creates writes to the same fields, so the channel handlers and activity
 * callbacks act on the most recently created map. Markers tagged with a Shop object are the
 * annotations that removal and selection work on, while mUserMarker is the single locator marker
 * that several paths replace.
 */
package com.ixmeto.mapview.hanzo_mapview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FlutterMapViewController extends PlatformViewFactory implements MethodChannel.MethodCallHandler, Application.ActivityLifecycleCallbacks {
    /**
     * Kept from construction so that each call to create can open a new channel on it.
     */
    private final BinaryMessenger mMessenger;

    private Context mContext;
    /**
     * Set in create, like aMap below; every other method here assumes create has already run.
     */
    private TextureMapView mMapView;

    private MethodChannel mChannel;

    private AMap aMap;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;

    /**
     * The one locator marker. create, location changes, location fixes and pick updates each
     * remove it and add a fresh one; removeAllMarks skips it and camera moves drag it along with
     * the map center.
     */
    private Marker mUserMarker;
    /**
     * The Shop marker that currently shows the selected icon and its info window; the click
     * listener resets its icon when another Shop marker is tapped.
     */
    private Marker mSelectedMarker;
    private HanzoInfoWindowAdapter mAdapter;

    /**
     * The last coordinate sent to Dart as refresh; onCameraChangeFinish compares against it to
     * drop small moves.
     */
    private LatLng mLastPosition;
    /**
     * Applied only to the initial camera in create; later camera moves keep whatever zoom the map
     * has.
     */
    float defaultZoomLevel = 16.5f;

    /**
     * Positions added by showDriverShopLocation and showTargetLocation and read by adjustCamera;
     * no method here removes entries, so it grows with each call.
     */
    List<LatLng> markers = new ArrayList<>();

    FlutterMapViewController(BinaryMessenger messenger) {
        // Creation arguments are decoded with the standard codec, but create ignores them.
        super(StandardMessageCodec.INSTANCE);
        mMessenger = messenger;
    }
    /// 调整到合适的显示位置
    private void adjustCamera() {
        // Builds bounds that enclose every collected position, then jumps the camera, without
        // animation, to fit them with 250 pixels of padding.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(LatLng marker : markers){
            builder.include(marker);
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 250));
    }

    /// 加载资源
    private int loadResourceId(Context context, String name) {
        // A null name yields 0 without touching resources.
        if (name == null) { return 0; }
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // Tries drawable first and falls back to mipmap; for example, an icon that exists only
        // under mipmap fails the first lookup and is found by the second, and 0 comes back when
        // neither has it.
        int resId = resources.getIdentifier(name, "drawable", packageName);
        if (resId == 0) {
            resId = resources.getIdentifier(name, "mipmap", packageName);
        }
        return resId;
    }

    /// 搜索兴趣点
    private void poiSearch() {
        // Both query strings are empty; the search area comes from the bound set below.
        String query = "";
        PoiSearch.Query poiQuery = new PoiSearch.Query(query, "");
        PoiSearch poiSearch = new PoiSearch(mContext, poiQuery);

        // Centers the search on the locator marker, which create guarantees exists.
        LatLng latLng = mUserMarker.getPosition();

        // Limits the search to a circle of radius 1000 around that point.
        PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(new LatLonPoint(latLng.latitude, latLng.longitude), 1000);
        poiSearch.setBound(searchBound);

        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
                System.out.println(poiItem);
            }

            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // An empty result still calls poiResult, with null, so Dart hears back either way.
                if (poiResult.getPois().size() == 0) {
                    mChannel.invokeMethod("poiResult", null);
                    return;
                }
                ArrayList<PoiItem> items = poiResult.getPois();
                // Flattens each result into a map of codec-friendly values: text fields go through
                // HanzoMapHelper.blankIfNull, while distance and coordinates are passed as they
                // are.
                List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
                for(PoiItem item : items) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("name", HanzoMapHelper.blankIfNull(item.getTitle()));
                    map.put("province", HanzoMapHelper.blankIfNull(item.getProvinceName()));
                    map.put("pcode", HanzoMapHelper.blankIfNull(item.getProvinceCode()));
                    map.put("city", HanzoMapHelper.blankIfNull(item.getCityName()));
                    map.put("citycode", HanzoMapHelper.blankIfNull(item.getCityCode()));
                    map.put("district", HanzoMapHelper.blankIfNull(item.getAdName()));
                    map.put("adcode", HanzoMapHelper.blankIfNull(item.getAdCode()));
                    map.put("distance", item.getDistance());
                    map.put("address", HanzoMapHelper.blankIfNull(item.getSnippet()));
                    map.put("lat", item.getLatLonPoint().getLatitude());
                    map.put("lon", item.getLatLonPoint().getLongitude());
                    result.add(map);
                }
                mChannel.invokeMethod("poiResult", result);
            }
        });
        // Runs asynchronously, so results reach Dart later through the listener above.
        poiSearch.searchPOIAsyn();
    }

    /// 注册地图的监听事件
    private void registerListeners() {
        // On each update of the map's own location dot, the new fix is recorded and sent as
        // refresh, and the locator marker is redrawn there.
        aMap.addOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                System.out.println("---->onMyLocationChange");
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                HashMap<String, Object> map = new HashMap<>();
                map.put("lat", latitude);
                map.put("lon", longitude);

                LatLng latLng = new LatLng(latitude, longitude);
                // Recording the fix first means that a camera stop within 50 m of it will not send
                // a second refresh.
                mLastPosition = latLng;
                mChannel.invokeMethod("refresh", map);

                // Removing the old marker before adding a new one keeps exactly one locator marker
                // on the map.
                if (mUserMarker != null) { mUserMarker.remove(); }
                mUserMarker = aMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_locator_icon"))));
                mUserMarker.setPosition(latLng);
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            //当marker被点击时
            @Override
            public boolean onMarkerClick(Marker marker) {

                //判断当前点击的是否为自定义Object，可根据实际情况来，不一定是Object
                if (marker.getObject() instanceof Shop) {
                    // Tapping the marker that is already selected changes nothing and sends no
                    // didSelected.
                    if (marker == mSelectedMarker) { return true; }
                    // The previous selection goes back to the normal icon before the new one takes
                    // the selected icon, so at most one Shop marker looks selected.
                    if (mSelectedMarker != null) {
                        mSelectedMarker.setIcon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_normal_icon")));
                    }

                    // The snippet holds the id that setAnnotations stored. Markers from
                    // showTargetLocation and showDriverShopLocation carry an empty snippet, so
                    // tapping them sends "".
                    String id = marker.getSnippet();
                    marker.setIcon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_selected_icon")));
                    mSelectedMarker = marker;
                    mSelectedMarker.showInfoWindow();

                    mChannel.invokeMethod("didSelected", id);
                }
                //return true 消息在这里就被消费了，不会触发InfoWindow
                //return false 消息会触发InfoWindow
                return true;
            }
        });

        aMap.addOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // While the camera moves, the locator marker follows the map center and stays on
                // top through z-index 999, acting as a center pin.
                mUserMarker.setPosition(cameraPosition.target);
                mUserMarker.setZIndex(999.f);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // When the camera stops, the new center is reported as refresh unless it matches
                // the last reported point or lies less than 50 m from it. For example, a 30 m drag
                // sends nothing, while an 80 m drag sends refresh and moves mLastPosition; with no
                // previous point, the first stop is always reported.
                LatLng latLng = cameraPosition.target;
                if (mLastPosition != null) {
                    if (mLastPosition.latitude == latLng.latitude &&
                            mLastPosition.longitude == latLng.longitude) {
                        return;
                    }
                    // The straight-line distance is in metres, which is what the 50 threshold is
                    // measured in.
                    float distance = AMapUtils.calculateLineDistance(latLng, mLastPosition);
                    if (distance < 50.f) { return; }
                }
                mLastPosition = latLng;
                HashMap<String, Object> map = new HashMap<>();
                map.put("lat", latLng.latitude);
                map.put("lon", latLng.longitude);
                mChannel.invokeMethod("refresh", map);
            }
        });
    }

    /**
     * An empty tag attached to annotation markers; instanceof checks on marker objects use it to
     * tell them apart from the locator and driver markers.
     */
    private final class Shop {
    }

    /// 移除所有商家标记
    private void removeAllMarks() {
        // Walks the markers from getMapScreenMarkers, skips the locator marker and removes only
        // those tagged Shop.
        List<Marker> xxx = aMap.getMapScreenMarkers();
        for (int i = 0; i < xxx.size(); i++) {
            Marker marker = xxx.get(i);
            if (marker.equals(mUserMarker)) { continue; }
            Object object = marker.getObject();
            if (object instanceof Shop) {
                marker.remove();
            }
        }
    }

    /// 在地图上添加商家标记
    private void setAnnotations(List<String> list) {
        // Each list entry is a JSON string with lat, lon, name and id; the marker for the first
        // entry ends up selected.
        Marker marker = null;
        try {
            // A missing key or malformed JSON throws a JSONException and jumps to the catch below.
            // Markers added before the failure stay on the map, but the selection step is skipped.
            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject(list.get(i));
                double latitude = object.getDouble("lat");
                double longitude = object.getDouble("lon");
                LatLng latLng = new LatLng(latitude, longitude);

                // The id goes into the snippet so that the click listener can send it back as
                // didSelected.
                Marker target = aMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(object.getString("name"))
                        .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_normal_icon")))
                        .snippet(object.getString("id")));

                // Only index 0 is kept; for example, with three entries the first one gets the
                // selected icon and opens its info window.
                if (i == 0) {
                    marker = target;
                }
                target.setObject(new Shop());
            }
            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_selected_icon")));
                // Becomes the marker whose icon the click listener resets when another Shop marker
                // is tapped.
                mSelectedMarker = marker;
                mSelectedMarker.showInfoWindow();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDriverShopLocation(Double shopLat, Double shopLon, String shopName,
                                    Double driverLat, Double driverLon, String driverName) {
        // Removes the locator marker, then adds the shop as a selected-icon Shop marker with an
        // empty snippet and records its position.
        if (mUserMarker != null)        { mUserMarker.remove(); }
        LatLng latLng = new LatLng(shopLat, shopLon);

        Marker target = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(shopName)
                .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_selected_icon")))
                .snippet(""));
        markers.add(latLng);

        target.setObject(new Shop());

        // onMethodCall supplies 0 when driver arguments are missing, so a driver marker is drawn
        // only when both coordinates are nonzero. For example, lat 0 with lon 113 takes the
        // shop-only branch.
        if (driverLat != 0 && driverLon != 0) {
            // With driverCar false, the adapter shows fixed labels and puts driverName into the
            // distance text.
            MarkerOptions markerOption = mAdapter.createMarker(driverLat, driverLon, driverName, false);
            aMap.addMarker(markerOption);
            LatLng latLng1 = new LatLng(driverLat, driverLon);
            markers.add(latLng1);

            // Centers on the driver and keeps the current zoom; the shop's info window stays
            // closed in this branch.
            aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng1));

        } else {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .build();
            // Centers on the shop, keeps the current zoom and opens the shop's info window.
            aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            target.showInfoWindow();
        }
    }

    /// 在地图上在显示一个定位点
    private void showTargetLocation(Double shopLat, Double shopLon, String shopName) {
        // Same shop marker as showDriverShopLocation, but the locator marker stays.
        LatLng latLng = new LatLng(shopLat, shopLon);
        Marker target = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(shopName)
                .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_selected_icon")))
                .snippet(""));

        markers.add(latLng);

        target.setObject(new Shop());

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .build();
        // newLatLng pans only, so the user's zoom is preserved.
        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        // The window's content comes from the adapter's getInfoWindow, filled with the title set
        // above.
        target.showInfoWindow();
    }

    /// 默认显示用户当前位置
    private void showUserLocation(MethodChannel.Result result) {
        // 设置自定义样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(1);
        myLocationStyle.showMyLocation(true);// 设置是否显示定位小蓝点

        // 将自定义的 myLocationStyle 对象添加到地图上
        myLocationStyle.strokeColor(android.graphics.Color.TRANSPARENT);
        myLocationStyle.radiusFillColor(android.graphics.Color.TRANSPARENT);
        // With the stroke and fill both transparent, only the dot is visible and no circle is
        // drawn around it.
        aMap.setMyLocationStyle(myLocationStyle);

        //单次定位
        aMap.setMyLocationEnabled(true);// 设置为 true 表示启动显示定位蓝点，false 表示隐藏定位蓝点并不进行定位，默认是 false。

        // A separate location client in addition to the map's own location layer; each call
        // creates a new one and replaces the reference.
        mLocationClient = new AMapLocationClient(mContext);
        mLocationOption = new AMapLocationClientOption();

        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();

        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                System.out.println("---->onLocationChanged");
                // Stopping on the first callback makes this a single fix. A successful fix
                // replaces the locator marker and pans there without changing zoom; a null fix or
                // a nonzero error code leaves the map as it is.
                mLocationClient.stopLocation();
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0){
                    LatLng myLocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    if (mUserMarker != null)        { mUserMarker.remove(); }
                    mUserMarker = aMap.addMarker(new MarkerOptions()
                            .position(myLocation)
                            .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_locator_icon"))));
                    mUserMarker.setPosition(myLocation);
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
                }
            }
        });
        // Replies right away, before any fix arrives, so true only means that the request was
        // started.
        result.success(true);
    }

    /// 更新地图上的选点标记
    private void updatePickAnnotation(double lat, double lon, MethodChannel.Result result) {
        // Replaces the locator marker at the given point and pans there, keeping the zoom.
        final LatLng latLng = new LatLng(lat, lon);

        if (mUserMarker != null) { mUserMarker.remove(); }
        mUserMarker = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_locator_icon")))
        );
        mUserMarker.setPosition(latLng);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    /// 视图创建
    @Override
    public PlatformView create(Context context, int id, Object args) {
        mContext = context;
        // The channel name ends with the view id; for example, id 3 gives "plugins/mamap3", and
        // Dart must open the same name.
        mChannel = new MethodChannel(mMessenger, "plugins/mamap" + id);
        mChannel.setMethodCallHandler(this);

        mMapView = new TextureMapView(mContext);
        aMap = mMapView.getMap();
        ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);

        {   // 设置开启旋转手势，此属性是指地图可否以双指间中心点为轴心进行旋转操作，可参照单指拖动旋转锥体视图中的:正俯视角做比较，false 为不开启旋转手势
            aMap.getUiSettings().setRotateGesturesEnabled(false);

            // 设置电子罗盘是否显示，false 为不显示，true 为显示，默认为开启。
            aMap.getUiSettings().setCompassEnabled(false);

            // 设置缩放按钮是否显示，false 为不显示，true 为显示，默认为不显示。只需要手势缩放，不用+_这种缩放按钮，所以隐藏
            aMap.getUiSettings().setZoomControlsEnabled(false);

            // 设置地图比例尺是否显示，false 为不显示，true 为显示，默认为不显示。
            aMap.getUiSettings().setScaleControlsEnabled(false);
        }
        // A null bundle means no saved map state is restored.
        mMapView.onCreate(null);

        /// 默认位置的定位标记
        LatLng latLng = new LatLng(28.233187, 112.876051);
        // On the first create this is null; on a later create it removes the marker left by the
        // previous view.
        if (mUserMarker != null) { mUserMarker.remove(); }
        mUserMarker = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(loadResourceId(mContext, "hanzo_annotation_locator_icon"))));
        mUserMarker.setPosition(latLng);
        // The only place where defaultZoomLevel is applied.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoomLevel));

        // Must exist before Dart calls showDriverShopLocation, which uses it to build the driver
        // marker.
        mAdapter = new HanzoInfoWindowAdapter(mContext);
        aMap.setInfoWindowAdapter(mAdapter);

        // Registered after the locator marker exists, because the camera listener moves
        // mUserMarker without a null check.
        registerListeners();

        // dispose is empty, so the lifecycle callbacks remain registered and the map is only
        // destroyed through onActivityDestroyed.
        return new PlatformView() {
            @Override
            public View getView() {
                return mMapView;
            }

            @Override
            public void dispose() {
            }
        };

    }

    /// 地图生命周期
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // These callbacks fire for every activity in the application, not just the one that hosts
        // the map.
        mMapView.onCreate(null);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Calls onCreate before onResume each time an activity resumes.
        mMapView.onCreate(null);
        mMapView.onResume();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Runs create, resume and pause in that order, which leaves the map paused.
        mMapView.onCreate(null);
        mMapView.onResume();
        mMapView.onPause();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Dispatches on the method name; names that are not listed get notImplemented.
        final String method = methodCall.method;
        if (method.equals("showsUserLocation")) {
            showUserLocation(result);
        } else if (method.equals("setAnnotations")) {
            // Existing shop markers are always cleared first, so an argument that is not a list
            // just clears them; each element is cast to String and parsed as JSON.
            removeAllMarks();
            Object json = methodCall.arguments;
            if (json instanceof List<?>) {
                List<String> list = (ArrayList<String>)json;
                setAnnotations(list);
            }
        } else if (method.equals("removeAnnotations")) {
            removeAllMarks();
            result.success(true);
        } else if (method.equals("poiSearch")) {
            poiSearch();
        } else if (method.equals("updatePickAnnotation")) {
            // Does nothing unless both lat and lon are present.
            if (methodCall.hasArgument("lat") && methodCall.hasArgument("lon")) {
                Double latitude = (Double) methodCall.argument("lat");
                Double longitude = (Double) methodCall.argument("lon");
                updatePickAnnotation(latitude, longitude, result);
            }
        } else if (method.equals("showTargetLocation")) {
            // Draws only when lat, lon and name are all present, but replies true either way.
            if (methodCall.hasArgument("lat") && methodCall.hasArgument("lon") && methodCall.hasArgument("name")) {
                Double shopLat = (Double) methodCall.argument("lat");
                Double shopLon = (Double) methodCall.argument("lon");
                String shopName = (String) methodCall.argument("name");
                showTargetLocation(shopLat, shopLon, shopName);
            }
            result.success(true);
        } else if (method.equals("showDriverShopLocation")) {
            // Defaults used when an argument group is missing: zero driver coordinates select the
            // shop-only branch, and a missing shop group places the shop marker at 0,0 with an
            // empty name.
            Double shopLat = 0.0;
            Double shopLon = 0.0;
            Double driverLat = 0.0;
            Double driverLon = 0.0;
            String shopName = "";
            String driverName = "";
            // Each group is read only when all three of its keys are present.
            if (methodCall.hasArgument("shopLat") && methodCall.hasArgument("shopLon") && methodCall.hasArgument("shopName")) {
                shopLat = (Double) methodCall.argument("shopLat");
                shopLon = (Double) methodCall.argument("shopLon");
                shopName = (String) methodCall.argument("shopName");
            }

            if (methodCall.hasArgument("driverLat") && methodCall.hasArgument("driverLon") && methodCall.hasArgument("driverName")) {
                driverLat = (Double) methodCall.argument("driverLat");
                driverLon = (Double) methodCall.argument("driverLon");
                driverName = (String) methodCall.argument("driverName");
            }

            showDriverShopLocation(shopLat, shopLon, shopName, driverLat, driverLon, driverName);
            result.success(true);
        }
        else {
            result.notImplemented();
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Forwards pause to the map view.
        mMapView.onPause();
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        // The destruction of any activity in the application destroys this map view.
        mMapView.onDestroy();
    }
}
