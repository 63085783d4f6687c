// Stand-in for AMap search's GeocodeSearch (com.amap.api:search), a remote service: it answers from the
// place list that the run names (see PlaceList). Geocoding finds the places whose joined address holds
// the text, or whose name or street address the text holds (in the query's city, when it names one);
// reverse geocoding gives the address of the nearest place within the query's radius. The result
// reaches the listener on the main looper, so a listener set just after the call still gets it.
package com.amap.api.services.geocoder;

import android.content.Context;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class GeocodeSearch {
    /** AMap's own coordinates; the place list is in them too. */
    public static final String AMAP = "autonavi";
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        String text = query.locationName;
        List<GeocodeAddress> found = new ArrayList<>();
        for (JSONObject place : PlaceList.load()) {
            String address = RegeocodeAddress.formatAddress(place);
            boolean named = holds(text, PlaceList.text(place, "name")) || holds(text, PlaceList.text(place, "address"));
            if (PlaceList.inCity(place, query.city) && (named || holds(address, text))) found.add(new GeocodeAddress(place));
        }
        GeocodeResult result = new GeocodeResult(found);
        PlaceList.deliver(() -> {
            if (listener != null) listener.onGeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        JSONObject nearest = new JSONObject();
        int nearestDistance = Integer.MAX_VALUE;
        for (JSONObject place : PlaceList.load()) {
            int distance = PlaceList.distance(query.point, PlaceList.point(place));
            if (distance <= query.radius && distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(nearest));
        PlaceList.deliver(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    private static boolean holds(String text, String part) {
        return text != null && part != null && !part.isEmpty() && text.contains(part);
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
