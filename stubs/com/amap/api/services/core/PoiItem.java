// Stand-in for AMap search's PoiItem (com.amap.api:search): one place found.
package com.amap.api.services.core;

/**
 * Keeps the id without a getter, unlike AMap's PoiItem, which returns it from getPoiId.
 */
public class PoiItem {
    private final String id;
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    String provinceName, provinceCode, cityName, cityCode, adName, adCode;
    int distance = -1;

    public PoiItem(String id, LatLonPoint latLonPoint, String title, String snippet) {
        this.id = id;
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdCode() {
        return adCode;
    }

    /** Metres from the search's centre, or -1 when the search measured none. */
    public int getDistance() {
        return distance;
    }
}
