/*
 * Tests the hanzo_mapview plugin against a map SDK whose places come from a JSON file named by the
 * amap.places system property. The device position is driven through Robolectric's LocationManager
 * shadow. call() invokes a channel as Dart would, idles the main looper and returns the reply
 * envelope. Messages the plugin sends to Dart are collected in toDart, and last() reads the newest
 * arguments for a method. The map tests create the platform view "plugins/mamap" and then talk to
 * it on "plugins/mamap0".
 */
package com.ixmeto.mapview.hanzo_mapview;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HanzoMapviewPluginTest {
    /**
     * Single quotes keep the literal readable; setUp swaps them for double quotes. The second
     * place has no province or township, and the third lies about 3.3 km south of the test fix.
     */
    private static final String PLACES = "[{'name':'桃花苑小区','lat':28.205,'lon':112.94,'address':'桃花路18号','province':'湖南省',"
            + "'city':'长沙市','district':'岳麓区','township':'橘子洲街道','building':'3栋','street':'桃花路','number':'18号'},"
            + "{'name':'好邻居便利店','lat':28.201,'lon':112.941,'address':'桃花路20号','city':'长沙市','district':'岳麓区'},"
            + "{'name':'麓山小区','lat':28.17,'lon':112.94,'address':'麓山南路9号','city':'长沙市'}]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    private final List<MethodCall> toDart = new ArrayList<>();
    private final LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    @Before
    public void setUp() throws Exception {
        File places = folder.newFile("places.json");
        Files.write(places.toPath(), PLACES.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The property is cleared in tearDown, so no other test sees this file.
        System.setProperty("amap.places", places.getPath());
        engine.getDartExecutor().setDartListener((channel, message) -> toDart.add((MethodCall) message));
        GeneratedPluginRegistrant.registerWith(engine);
    }

    @After
    public void tearDown() {
        System.clearProperty("amap.places");
    }

    @Test
    public void locatesAndGeocodes() {
        // Location off: the fix is null, and getLocation replies error "-1".
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(asList("-1", null, null), call("hanzo_mapview", "getLocation", null));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        deviceAt(28.2, 112.94);
        // setAppKey answers success with true.
        assertEquals(singletonList(true), call("hanzo_mapview", "setAppKey", "key"));
        assertEquals(singletonList(point(28.2, 112.94)), call("hanzo_mapview", "getLocation", null));

        // A point a few metres from the first place resolves to it. The address joins province,
        // city, district, township, address and name, and streetNumber is street plus number.
        Map<?, ?> address = result(call("hanzo_mapview", "reGeocode", point(28.2051, 112.9401)));
        assertEquals("湖南省长沙市岳麓区橘子洲街道桃花路18号桃花苑小区", address.get("address"));
        assertEquals("桃花路18号", address.get("streetNumber"));
        assertEquals("3栋", address.get("building"));

        Map<?, ?> found = result(call("hanzo_mapview", "geocode", "长沙市桃花路20号"));
        // A place without a province reports it as an empty string, not null.
        assertEquals(asList(28.201, 112.941, "长沙市", "岳麓区", ""),
                asList(found.get("lat"), found.get("lon"), found.get("city"), found.get("district"), found.get("province")));
        // An address matching no place answers success with a null result.
        assertEquals(singletonList(null), call("hanzo_mapview", "geocode", "北京市长安街1号"));
        assertNull(call("hanzo_mapview", "unknown", null));
    }

    @Test
    public void searchesMeasureDistances() {
        Map<String, Object> shops = args("keywords", "便利店", "city", "长沙市");
        // No fix yet: the search has no point to measure from, and the SDK's -1 goes out as it is.
        assertEquals(-1f, this.<List<Map<?, ?>>>result(call("hanzo_mapview", "searchByKeywords", shops)).get(0).get("distance"));

        // getLocation caches the fix that later searches measure from.
        deviceAt(28.2, 112.94);
        call("hanzo_mapview", "getLocation", null);
        // The search reports no distance (-1): it is measured from the cached fix.
        Map<?, ?> shop = this.<List<Map<?, ?>>>result(call("hanzo_mapview", "searchByKeywords", shops)).get(0);
        assertEquals(asList("好邻居便利店", "长沙市岳麓区桃花路20号"), asList(shop.get("name"), shop.get("address")));
        // From (28.2, 112.94) to (28.201, 112.941) is about 111 m north and 98 m east, so roughly
        // 148 m.
        assertEquals(148f, (Float) shop.get("distance"), 1f);
        // searchNear: "小区" within 2 km of the fix; 麓山小区 is 3.3 km away.
        List<Map<?, ?>> near = result(call("hanzo_mapview", "searchNear", null));
        // searchNear reports whole metres (the Integer 554), unlike the Float distance of
        // searchByKeywords.
        assertEquals(asList("桃花苑小区", 554), asList(near.get(0).get("name"), near.get(0).get("distance")));
        assertEquals(1, near.size());

        shops.put("keywords", "电影院");
        // A keyword with no match answers null rather than an empty list.
        assertEquals(singletonList(null), call("hanzo_mapview", "searchByKeywords", shops));
        deviceAt(30.0, 120.0);
        call("hanzo_mapview", "getLocation", null);
        // A fix far from every place leaves searchNear with an empty list, not null.
        assertEquals(singletonList(new ArrayList<>()), call("hanzo_mapview", "searchNear", null));
    }

    @Test
    public void mapViewDrawsMarkersAndReportsEvents() {
        deviceAt(28.2, 112.94);
        MapView view = createView(Robolectric.buildActivity(FlutterActivity.class).setup().get());
        String channel = "plugins/mamap0";
        assertEquals(singletonList(true), call(channel, "showsUserLocation", null));
        // showsUserLocation pushes the current fix to Dart as "refresh".
        assertEquals(point(28.2, 112.94), last("refresh"));

        // Dart's codec hands a list over as an ArrayList.
        call(channel, "setAnnotations", new ArrayList<>(asList("{\"lat\":28.201,\"lon\":112.941,\"name\":\"Shop A\",\"id\":\"a\"}",
                "{\"lat\":28.205,\"lon\":112.94,\"name\":\"Shop B\",\"id\":\"b\"}")));
        // Annotations arrive as JSON strings, and the name view shows the first one's name padded
        // with two spaces on each side.
        assertEquals("  Shop A  ", ((TextView) view.findViewWithTag("name")).getText().toString());
        // Shop B's coordinate is projected to screen pixels so the tap lands on its marker; this
        // needs the size set in createView.
        Point shopB = view.getMap().getProjection().toScreenLocation(new LatLng(28.205, 112.94));
        tap(view, shopB.x, shopB.y);
        // Tapping a marker sends its id as didSelected and shows that marker's name.
        assertEquals("b", last("didSelected"));
        assertEquals("  Shop B  ", ((TextView) view.findViewWithTag("name")).getText().toString());

        call(channel, "poiSearch", null);
        List<Map<?, ?>> pois = last("poiResult");
        // Around the fix, poiSearch lists the 148 m shop before the estate about 554 m away.
        assertEquals(asList("好邻居便利店", "桃花苑小区"), asList(pois.get(0).get("name"), pois.get(1).get("name")));

        assertEquals(singletonList(true), call(channel, "showTargetLocation", args("lat", 28.17, "lon", 112.94, "name", "Shop C")));
        // showTargetLocation refreshes with the target point, and showDriverShopLocation below
        // refreshes with the driver's point.
        assertEquals(point(28.17, 112.94), last("refresh"));
        assertEquals(singletonList(true), call(channel, "showDriverShopLocation", args("shopLat", 28.201, "shopLon", 112.941,
                "shopName", "Shop A", "driverLat", 28.2, "driverLon", 112.93, "driverName", "350m")));
        assertEquals(point(28.2, 112.93), last("refresh"));
        assertEquals(singletonList(true), call(channel, "removeAnnotations", null));
        List<Marker> left = view.getMap().getMapScreenMarkers();
        // removeAnnotations leaves exactly one marker, which has no title.
        assertEquals(asList(1, null), asList(left.size(), left.get(0).getTitle()));
    }

    @Test
    public void mapPausesResumesAndEndsWithItsScreen() {
        deviceAt(28.2, 112.94);
        ActivityController<FlutterActivity> screen = Robolectric.buildActivity(FlutterActivity.class).setup();
        createView(screen.get());
        call("plugins/mamap0", "showsUserLocation", null);
        toDart.clear();
        // While paused, location changes are not forwarded to Dart.
        screen.pause();
        deviceAt(28.21, 112.94);
        assertEquals(0, toDart.size());
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // On resume the newest fix is sent as "refresh" once the looper runs.
        assertEquals(point(28.21, 112.94), last("refresh"));
        screen.pause().stop().destroy();
        toDart.clear();
        // A destroyed map stays so when the app's next screen comes up.
        Robolectric.buildActivity(FlutterActivity.class).setup();
        deviceAt(28.22, 112.94);
        assertEquals(0, toDart.size());
    }

    private MapView createView(Activity activity) {
        // The tests address this first view on "plugins/mamap0".
        MapView view = (MapView) engine.getPlatformViewsController().getRegistry().createView(activity, "plugins/mamap", null).getView();
        // Without a size, the projection and touch handling have no screen area to map onto.
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private void deviceAt(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling lets the location listeners receive the simulated fix before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MapView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50ms apart at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The reply envelope: [result], [code, message, details], or null for notImplemented. */
    private Object call(String channel, String method, Object arguments) {
        DartExecutor.Pending reply = engine.getDartExecutor().invokeFromDart(channel, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        // "no reply" tells a still-pending call apart from a null reply, which means
        // notImplemented.
        return reply.done ? reply.reply : "no reply";
    }

    @SuppressWarnings("unchecked")
    private static <T> T result(Object envelope) {
        return (T) ((List<?>) envelope).get(0);
    }

    @SuppressWarnings("unchecked")
    private <T> T last(String method) {
        Object arguments = "none";
        // Keeps the arguments of the last matching call. It returns "none" if the method was never
        // sent, which differs from a call whose arguments were null.
        for (MethodCall call : toDart) if (call.method.equals(method)) arguments = call.arguments;
        return (T) arguments;
    }

    private static Map<String, Object> point(double lat, double lon) {
        return args("lat", lat, "lon", lon);
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Reads alternating keys and values; an odd count runs past the array's end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return args;
    }
}
