// Stand-in for AMap search's RegeocodeAddress (com.amap.api:search): the address of the place found at a
// point; every field is null when no place was near enough.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceList;
import org.json.JSONObject;

public class RegeocodeAddress {
    private final JSONObject place;

    RegeocodeAddress(JSONObject place) {
        this.place = place;
    }

    /** Province, city, district, township, street, number and the place's name, joined. */
    static String formatAddress(JSONObject place) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"province", "city", "district", "township", "street", "number", "name"}) {
            text.append(place.optString(key));
        }
        return text.length() == 0 ? null : text.toString();
    }

    public String getFormatAddress() {
        return formatAddress(place);
    }

    public String getCountry() {
        return PlaceList.text(place, "country");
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

    public String getNeighborhood() {
        return PlaceList.text(place, "neighborhood");
    }

    public String getBuilding() {
        return PlaceList.text(place, "building");
    }

    public StreetNumber getStreetNumber() {
        String street = PlaceList.text(place, "street"), number = PlaceList.text(place, "number");
        return street == null && number == null ? null : new StreetNumber(street, number);
    }
}
