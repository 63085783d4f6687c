// Stand-in only (no AMap class): the places that the AMap search stand-ins answer from, in place of
// AMap's web service. The run names a JSON file with -Damap.places=<file>: an array of places, each
// {"name", "lat", "lon", "address", "country", "province", "pcode", "city", "citycode", "district",
// "adcode", "township", "neighborhood", "building", "street", "number"}; any text field may be left out.
// Without the setting there are no places. Results reach the caller on the main looper, as AMap's do.
package com.amap.api.services.core;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceList {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlaceList() {
    }

    public static List<JSONObject> load() {
        List<JSONObject> places = new ArrayList<>();
        String file = System.getProperty("amap.places");
        if (file == null) return places;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) places.add(array.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("amap.places: cannot read " + file, e);
        }
        return places;
    }

    public static void deliver(Runnable callback) {
        MAIN.post(callback);
    }

    public static LatLonPoint point(JSONObject place) {
        return new LatLonPoint(place.optDouble("lat"), place.optDouble("lon"));
    }

    /** A text field of the place, or null when it has none. */
    public static String text(JSONObject place, String key) {
        return place.has(key) ? place.optString(key) : null;
    }

    /** Whether the field holds this text (a null or empty text is in every field, as in an empty query). */
    public static boolean contains(JSONObject place, String key, String text) {
        return text == null || place.optString(key).contains(text);
    }

    /** Whether the place is in the city (its name, city code or ad code); any place is, with no city given. */
    public static boolean inCity(JSONObject place, String city) {
        return city == null || city.isEmpty() || city.equals(place.optString("city"))
                || city.equals(place.optString("citycode")) || city.equals(place.optString("adcode"));
    }

    public static int distance(LatLonPoint from, LatLonPoint to) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), result);
        return Math.round(result[0]);
    }

    /** The place as a POI, its distance measured from the given centre, or -1 without one. */
    public static PoiItem poiItem(JSONObject place, LatLonPoint from) {
        PoiItem item = new PoiItem(text(place, "name"), point(place), text(place, "name"), text(place, "address"));
        item.provinceName = text(place, "province");
        item.provinceCode = text(place, "pcode");
        item.cityName = text(place, "city");
        item.cityCode = text(place, "citycode");
        item.adName = text(place, "district");
        item.adCode = text(place, "adcode");
        item.distance = from == null ? -1 : distance(from, item.getLatLonPoint());
        return item;
    }
}
