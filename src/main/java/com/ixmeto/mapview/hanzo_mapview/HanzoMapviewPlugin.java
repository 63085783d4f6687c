/*
 * Connects a Flutter method channel named hanzo_mapview to AMap location, geocoding and POI
 * search, and registers a native map view factory under the view type plugins/mamap. onMethodCall
 * sends each method name to a private helper. Each helper starts an asynchronous AMap request and
 * answers the Flutter Result from the SDK listener, with the data flattened into a HashMap or a
 * list of them. The last location fix is cached in mCurrentLocation, and keyword and nearby
 * searches read it as a reference point. Calling setAppKey or getLocation first therefore lets
 * those searches use a location. One lazily created location client is shared by all location
 * calls and destroyed when the engine detaches.
 */
package com.ixmeto.mapview.hanzo_mapview;

import android.content.Context;

import androidx.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;

public class HanzoMapviewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Created on the first getLocation call, reused by later calls and destroyed in
     * onDetachedFromEngine.
     */
    private AMapLocationClient mLocationClient;
    /**
     * Application context from the engine binding, set in onAttachedToEngine; every GeocodeSearch,
     * PoiSearch and location client here is built with it.
     */
    private Context mContext;
    /**
     * Last fix stored by getLocation's listener. It stays null until a fix arrives, and until then
     * the searches run with no reference point.
     */
    private LatLonPoint mCurrentLocation;
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    /**
     * 注册地理编码/反地理编码查询服务
     *
     * @param address 地址名称
     * @param result  结果回调
     */
    private void geocode(String address, final MethodChannel.Result result) {
        GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
        // No city is given, so the lookup rests on the address text alone.
        GeocodeQuery query = new GeocodeQuery(address, null);
        geocodeSearch.getFromLocationNameAsyn(query);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                // An address with no match answers null rather than a map, so the Dart side has to
                // handle a null reply.
                if (geocodeResult.getGeocodeAddressList().size() < 1) {
                    result.success(null);
                    return;
                }
                // Only the first match is returned, even when the service finds several.
                GeocodeAddress geocodeAddress = geocodeResult.getGeocodeAddressList().get(0);
                HashMap<String, Object> data = new HashMap<>();
                // Coordinates go out as doubles, and the area names pass through blankIfNull so
                // that a missing part arrives as an empty string.
                data.put("lat", geocodeAddress.getLatLonPoint().getLatitude());
                data.put("lon", geocodeAddress.getLatLonPoint().getLongitude());
                data.put("city", HanzoMapHelper.blankIfNull(geocodeAddress.getCity()));
                data.put("province", HanzoMapHelper.blankIfNull(geocodeAddress.getProvince()));
                data.put("district", HanzoMapHelper.blankIfNull(geocodeAddress.getDistrict()));
                data.put("township", HanzoMapHelper.blankIfNull(geocodeAddress.getTownship()));
                result.success(data);
            }
        });
    }

    /**
     * 获取定位地址
     *
     * @param result 定位后回调
     */
    private void getLocation(final MethodChannel.Result result) {
        // Built once and kept in the field, so repeated calls reuse the same client instead of
        // creating new ones.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mContext);
        }
        // A fresh listener is set on each call so that the Result captured by that call is the one
        // answered.
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    // Stopping after the first non-null callback makes each call a single fix
                    // rather than continuous tracking.
                    mLocationClient.stopLocation();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("lat", aMapLocation.getLatitude());
                    data.put("lon", aMapLocation.getLongitude());
                    // Cached for searchByKeywords and searchNear, which use it for the query
                    // location, the distance fallback or the search bound.
                    mCurrentLocation = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    // Result is null for the background fix started by setAppKey, which has
                    // already replied; in that case only the cache is updated.
                    if (result != null) {
                        result.success(data);
                    }
                } else if (result != null) {
                    // A null location is reported as error code -1 with no message or details.
                    result.error("-1", null, null);
                }
            }
        });
        mLocationClient.startLocation();
    }

    /**
     * 反地理编码查询
     *
     * @param lat    纬度
     * @param lon    经度
     * @param result
     */
    private void reGeocode(double lat, double lon, final MethodChannel.Result result) {
        LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
        //逆向地理编码
        GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
        // Searches within a radius of 200 metres around the point, with the coordinates taken as
        // the AMap type.
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, (float) 200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                //得到坐标相应的地址列表
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                // The formatted address is stored as returned and does not go through blankIfNull,
                // unlike the parts below it.
                String formatAddress = regeocodeAddress.getFormatAddress();
                HashMap<String, Object> address = new HashMap<>();
                address.put("address", formatAddress);
                address.put("country", HanzoMapHelper.blankIfNull(regeocodeAddress.getCountry()));
                address.put("province", HanzoMapHelper.blankIfNull(regeocodeAddress.getProvince()));
                address.put("city", HanzoMapHelper.blankIfNull(regeocodeAddress.getCity()));
                address.put("district", HanzoMapHelper.blankIfNull(regeocodeAddress.getDistrict()));
                address.put("township", HanzoMapHelper.blankIfNull(regeocodeAddress.getTownship()));
                address.put("neighborhood", HanzoMapHelper.blankIfNull(regeocodeAddress.getNeighborhood()));
                address.put("building", HanzoMapHelper.blankIfNull(regeocodeAddress.getBuilding()));
                StreetNumber streetNumber = regeocodeAddress.getStreetNumber();
                // The streetNumber key is present only when the SDK returns a street number. Its
                // value is street and number joined with no separator, for example "Main St" and
                // "8" give "Main St8".
                if (streetNumber != null) {
                    address.put("streetNumber", HanzoMapHelper.blankIfNull(HanzoMapHelper.blankIfNull(streetNumber.getStreet())) + HanzoMapHelper.blankIfNull(streetNumber.getNumber()));
                }
                result.success(address);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
    }

    /**
     * 关键字搜索
     *
     * @param keywords
     * @param city
     * @param result
     */
    private void searchByKeywords(String keywords, String city, final MethodChannel.Result result) {
        // An empty type string leaves the POI category open, so only the keywords narrow the
        // search.
        PoiSearch.Query query = new PoiSearch.Query(keywords, "");
        // Results keep the service's order and are not sorted by distance from the query location.
        query.setDistanceSort(false);
        // With a cached fix, the query carries it as its location. Without one, the search runs
        // with no location, and the distance fallback below is skipped.
        if (mCurrentLocation != null) {
            query.setLocation(mCurrentLocation);
        }
        PoiSearch poiSearch = new PoiSearch(mContext, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // A null result or an empty list answers null here, whereas searchNear answers an
                // empty list.
                if (poiResult == null || poiResult.getPois().size() == 0) {
                    result.success(null);
                    return;
                }

                ArrayList<PoiItem> poiItems = poiResult.getPois();
                ArrayList<HashMap<String, Object>> poiData = new ArrayList<>();
                for (PoiItem poiItem : poiItems) {
                    float distance = poiItem.getDistance();
                    // A negative distance counts as absent. If a fix is cached, it is replaced by
                    // the straight-line distance in metres between the POI and that fix; otherwise
                    // the negative value is sent as returned.
                    if (distance < 0 && mCurrentLocation != null) {
                        LatLng location1 = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                        LatLng location2 = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        distance = AMapUtils.calculateLineDistance(location1, location2);
                    }

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("name", poiItem.getTitle());
                    data.put("distance", distance);
                    // The address is province, city, district and snippet joined with no
                    // separators, and a missing part adds nothing because blankIfNull turns it
                    // into "".
                    data.put("address", String.format("%s%s%s%s", HanzoMapHelper.blankIfNull(poiItem.getProvinceName()), HanzoMapHelper.blankIfNull(poiItem.getCityName()), HanzoMapHelper.blankIfNull(poiItem.getAdName()), HanzoMapHelper.blankIfNull(poiItem.getSnippet())));
                    data.put("lat", poiItem.getLatLonPoint().getLatitude());
                    data.put("lon", poiItem.getLatLonPoint().getLongitude());
                    poiData.add(data);
                }
                result.success(poiData);
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        poiSearch.searchPOIAsyn();
    }

    private void searchNear(final MethodChannel.Result result) {
        // Searches for the fixed keyword 小区 with no type filter.
        PoiSearch.Query query = new PoiSearch.Query("小区", "");
        PoiSearch poiSearch = new PoiSearch(mContext, query);
        // With a cached fix, the search is bounded to a circle of 2000 metres around it. Without
        // one, no bound is set and the search is unrestricted by place.
        if (mCurrentLocation != null) {
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 2000));
        }
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                ArrayList<HashMap<String, Object>> poiData = new ArrayList<>();
                // No matches answer an empty list, not null as in searchByKeywords.
                if (poiResult.getPois().size() == 0) {
                    result.success(poiData);
                    return;
                }
                ArrayList<PoiItem> poiItems = poiResult.getPois();
                for (PoiItem item : poiItems) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("name", HanzoMapHelper.blankIfNull(item.getTitle()));
                    // Distance is sent as the SDK reports it, without the fallback computation
                    // that keyword search applies.
                    data.put("distance", item.getDistance());
                    data.put("address", String.format("%s%s%s%s", HanzoMapHelper.blankIfNull(item.getProvinceName()), HanzoMapHelper.blankIfNull(item.getCityName()), HanzoMapHelper.blankIfNull(item.getAdName()), HanzoMapHelper.blankIfNull(item.getSnippet())));
                    data.put("lat", item.getLatLonPoint().getLatitude());
                    data.put("lon", item.getLatLonPoint().getLongitude());
                    poiData.add(data);
                }
                result.success(poiData);
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        //1.安卓上下文
        mContext = binding.getApplicationContext();
        //2.MethodChannel初始化
        channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "hanzo_mapview");
        // The handler is set before the view factory is registered, so calls on the channel can be
        // served as soon as attachment finishes.
        channel.setMethodCallHandler(this);
        //3.MapView 注册
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        PlatformViewRegistry registry = binding.getFlutterEngine().getPlatformViewsController().getRegistry();
        // Native map views requested from Flutter under plugins/mamap are created by a
        // FlutterMapViewController built on the engine's binary messenger.
        registry.registerViewFactory("plugins/mamap", new FlutterMapViewController(binaryMessenger));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        /// 接收 setAppKey 方法
        if (call.method.equals("setAppKey")) {
            // Replies true at once and then starts a background fix with no Result, which fills
            // mCurrentLocation for later searches.
            result.success(true);
            /// 首次进入时获取定位当前位置
            getLocation(null);
        }
        /// 接收 getLocation 方法
        else if (call.method.equals("getLocation")) {
            getLocation(result);
        }
        /// 接收 reGeocode 方法
        else if (call.method.equals("reGeocode")) {
            // Both arguments are unboxed to double, so they must be present and sent as doubles. A
            // missing one throws on unboxing, and an integer value throws a ClassCastException.
            double lat = (double) call.argument("lat");
            double lon = (double) call.argument("lon");
            reGeocode(lat, lon, result);
        }
        /// 接收 searchByKeywords 方法
        else if (call.method.equals("searchByKeywords")) {
            String keywords = call.argument("keywords");
            String city = call.argument("city");
            // The city argument is read here and passed to the helper.
            searchByKeywords(keywords, city, result);
        }
        /// 接收 searchNear 方法
        else if (call.method.equals("searchNear")) {
            searchNear(result);
        } else if (call.method.equals("geocode")) {
            // The whole argument object is turned into the address with toString, so Dart sends a
            // bare string rather than a map.
            geocode(call.arguments.toString(), result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Removing the handler stops calls on this channel after detach. The shared location
        // client is then released if it was ever created.
        if (channel != null)
            channel.setMethodCallHandler(null);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    /**
     * Registration for the old Android embedding; registers the same channel and map view factory
     * as onAttachedToEngine.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Registers the same channel name and view type as the new embedding, with a fresh plugin
        // instance as handler.
        MethodChannel channel = new MethodChannel(registrar.messenger(), "hanzo_mapview");
        registrar.platformViewRegistry().registerViewFactory("plugins/mamap", new FlutterMapViewController(registrar.messenger()));
        channel.setMethodCallHandler(new HanzoMapviewPlugin());
    }
}
