// Stand-in for AMap search's GeocodeAddress (com.amap.api:search): one place that an address matched.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import org.json.JSONObject;

/**
 * Offers no getFormatAddress or getAdcode, which AMap's GeocodeAddress has.
 */
public class GeocodeAddress {
    private final JSONObject place;

    GeocodeAddress(JSONObject place) {
        this.place = place;
    }

    public LatLonPoint getLatLonPoint() {
        return PlaceList.point(place);
    }

    public String getProvince() {
        return PlaceList.text(place, "province");
    }

    public String getCity() {
        return PlaceList.text(place, "city");
    }

    public String getDistrict() {
        return PlaceList.text(place, "district");
    }

    public String getTownship() {
        return PlaceList.text(place, "township");
    }
}
