// Stand-in for AMap search's GeocodeQuery (com.amap.api:search): an address to find, in a city or anywhere.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String locationName;
    final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }
}
