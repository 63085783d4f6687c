// Stand-in for AMap search's PoiSearch (com.amap.api:search), a remote service: it searches the place
// list that the run names (see PlaceList). A place matches when its name or address holds the keyword;
// a bound keeps the places within its radius of the centre, and a city limit those of that city (name,
// city code or ad code). Distances are measured from the bound's centre, or else from the query's
// location when it sorts by distance; then the results are sorted nearest first. Pages count from 0.
// The category is not used: the place list has none.
package com.amap.api.services.poisearch;

import android.content.Context;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;
import java.util.ArrayList;
import java.util.Comparator;
import org.json.JSONObject;

public class PoiSearch {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        LatLonPoint centre = bound != null ? bound.center : query.distanceSort ? query.location : null;
        ArrayList<PoiItem> found = new ArrayList<>();
        for (JSONObject place : PlaceList.load()) {
            if (!PlaceList.contains(place, "name", query.query) && !PlaceList.contains(place, "address", query.query)) continue;
            if (query.cityLimit && !PlaceList.inCity(place, query.city)) continue;
            PoiItem item = PlaceList.poiItem(place, centre);
            if (bound == null || item.getDistance() <= bound.radius) found.add(item);
        }
        if (centre != null && (bound == null || bound.distanceSort)) found.sort(Comparator.comparingInt(PoiItem::getDistance));
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        PoiResult result = new PoiResult(query, new ArrayList<>(found.subList(from, Math.min(found.size(), from + query.pageSize))));
        PlaceList.deliver(() -> {
            if (listener != null) listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    public static class Query {
        private final String query;
        private final String city;
        private boolean distanceSort = true;
        private LatLonPoint location;
        private boolean cityLimit;
        private int pageSize = 20;
        private int pageNum;

        public Query(String query, String category) {
            this(query, category, "");
        }

        public Query(String query, String category, String city) {
            this.query = query;
            this.city = city == null ? "" : city;
        }

        public void setDistanceSort(boolean distanceSort) {
            this.distanceSort = distanceSort;
        }

        public void setLocation(LatLonPoint location) {
            this.location = location;
        }

        public boolean getCityLimit() {
            return cityLimit;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radius) {
            this(center, radius, true);
        }

        public SearchBound(LatLonPoint center, int radius, boolean distanceSort) {
            this.center = center;
            this.radius = radius;
            this.distanceSort = distanceSort;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
