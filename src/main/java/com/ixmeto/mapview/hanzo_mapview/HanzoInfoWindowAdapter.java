/*
 * Builds the custom views the map uses for markers. getInfoWindow inflates the hanzo_infowindow
 * layout and fills its text with the marker title, and createMarker renders the layout_marker
 * layout into a bitmap icon for a new marker. Both layouts are looked up by name at runtime, and
 * their text views are found by tag rather than by id.
 */
package com.ixmeto.mapview.hanzo_mapview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

/**
 * 自定义InfoWindow窗口
 * 如果只是自定义Marker弹出/popup窗口的内容,则在 getInfoContents 中自定义即可
 * 如果还要自定义,点击弹出 popup/窗口的 window style,则同时需要重写 getInfoWindow.如果你重写了 getInfoWindow ,地图则会忽略你在 getInfoContents 方法中填写的内容
 * 通过以下方法注册自定义的 InfoWindow
 * AMap.setInfoWindowAdapter(Adapter)
 */
public class HanzoInfoWindowAdapter implements AMap.InfoWindowAdapter {
    /**
     * Holds the last text view that initView built; each call overwrites it.
     */
    private TextView storeNameTextView;
    /**
     * Holds the title copied by initData; initView reads it, so initData must run first.
     */
    private String storeName;
    final Context context;

    HanzoInfoWindowAdapter(Context aContext) {
        context = aContext;
    }

    /**
     * Resolves a resource by name and type, returning 0 for null arguments or when nothing is
     * found; only drawable falls back to mipmap.
     */
    private int getResourceId(Context context, String name, String type) {
        if (name == null || type == null) { return 0; }
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(name, type, packageName);

        if (resId == 0 && type.equals("drawable")) {
            resId = resources.getIdentifier(name, "mipmap", packageName);
        }
        return resId;
    }

    private void initData(Marker marker) {
        storeName = marker.getTitle();
    }

    //初始化view试图
    @NonNull
    private View initView() {
        // Inflated with no parent, so the map decides where the view goes.
        View view = LayoutInflater.from(context)
                .inflate(getResourceId(context, "hanzo_infowindow", "layout"), null);

        storeNameTextView = view.findViewWithTag("name");

        // Pads the title with two spaces on each side; for example, "Cafe" becomes "  Cafe  ", and
        // a null title shows as "  null  ".
        storeNameTextView.setText(String.format("  %s  ", storeName));
        return view;
    }

    /**
     * The distance argument is the text to show. With driverCar true it becomes the title and the
     * other two labels are hidden; with false, fixed labels fill title and content and the
     * argument goes into the distance view.
     */
    public MarkerOptions createMarker(Double lat, Double lon, String distance, boolean driverCar) {
        LatLng latLng = new LatLng(lat, lon);

        View view = LayoutInflater.from(context)
            .inflate(getResourceId(context, "layout_marker", "layout"), null);

        TextView titleText = view.findViewWithTag("title");
        TextView contentText = view.findViewWithTag("content");
        TextView distanceText = view.findViewWithTag("distance");
        if (driverCar) {
            titleText.setText(distance);
            contentText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);

        } else {
            titleText.setText("司机配送中");
            contentText.setText("距离自提点");
            distanceText.setText(distance);
        }

        // The view is drawn into a bitmap here, so later changes to it do not affect the icon.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromView(view);
        return new MarkerOptions()
                .position(latLng)
                .icon(icon);
    }
    /**
     * 监听自定义infowindow窗口的infowindow事件回调
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Copies the title before building the view, since initView reads storeName.
        initData(marker);

        return initView();
    }

    /**
     * 监听自定义infowindow窗口的infocontents事件回调
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
