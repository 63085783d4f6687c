/*
 * Drives a map location picker: it marks the user's position with a circle, keeps a pin fixed at
 * the screen centre and lists points of interest near wherever the map comes to rest. When the
 * camera stops, its centre becomes searchLatlonPoint and is reverse-geocoded, and success starts a
 * POI search within 1000 m whose results fill the RecyclerView. Tapping a row moves the camera
 * there, then either rejects it when it lies beyond MapConst.circleRadius from the last fix, or
 * posts its text on the LOCATION_MAP_SELECTED channel and finishes the activity. Callers must run
 * init and setRecyclerView first and forward lifecycle calls.
 */
package com.braranor.web_container.page.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.TranslateAnimation
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.braranor.web_container.R

import java.util.ArrayList

/**
 * 高德工具类
 */
class MyAMapHelper {

    /**
     * One-shot guards: the circle and the initial camera are set only on the first location fix,
     * and later fixes skip them.
     */
    private var hasDrawCircle = false
    private var zoomInited = false

    private var firstItem: PoiItem? = null
    private lateinit var query: PoiSearch.Query
    private lateinit var poiSearch: PoiSearch

    /**
     * Last location fix, assigned by the location listener and used as the centre of the distance
     * check on item taps, so a fix must have arrived before any tap.
     */
    private lateinit var oriLatLng: LatLng
    internal val myLocationStyle: MyLocationStyle by lazy {
        MyLocationStyle()
    }

    /**
     * Map centre when the camera last stopped; reverse geocoding and the POI search send nothing
     * while it is null.
     */
    internal var searchLatlonPoint: LatLonPoint? = null

    /**
     * Backing list shared with PoiAdapter; it is cleared and refilled in place, so the adapter
     * shows the new rows after notifyDataSetChanged.
     */
    private val mPoiItemDataList = arrayListOf<MyPoiItem>()
    private var currentPage: Int = 0

    private lateinit var etSearch: EditText
    private lateinit var mContext: Context
    private var searchKey: String = ""
    private var searchType: String = ""

    private lateinit var progressBar: View
    private var poiItems: List<PoiItem>? = null
    private var geocoderSearch: GeocodeSearch? = null

    private lateinit var locationMarker: Marker
    private var onlyMarker: Marker? = null
    internal lateinit var aMap: AMap
    private lateinit var thisMapView: MapView
    private lateinit var recyclerView: RecyclerView
    private lateinit var mPoiAdapter: PoiAdapter
    /**
     * Set by an item tap so that the camera stop caused by the tap starts no new geocode or
     * search; every camera stop resets it.
     */
    internal var isItemClickAction: Boolean = false


    private fun addMarker(aMap: AMap, curLatLng: LatLng, oriLatLng: LatLng) {
        // Removes the previous fix's marker so at most one location marker exists.
        onlyMarker?.remove()
        onlyMarker= aMap.addMarker(
            MarkerOptions().position(
                LatLng(
                    curLatLng.latitude,
                    curLatLng.longitude
                )
            )
        )

    }

    private fun addMarkerInScreenCenter(aMap: AMap, locationLatLng: LatLng?) {
        val latLng = aMap.cameraPosition.target
        // The pin goes at the screen pixel of the camera target, which is the map centre, and is
        // held at those pixels, so it stays put while the map pans and its position reads the map
        // point under it.
        val screenPosition = aMap.projection.toScreenLocation(latLng)
        locationMarker = aMap.addMarker(
            MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin))
        )
        //设置Marker在屏幕上,不跟随地图移动
        locationMarker.setPositionByPixels(screenPosition.x, screenPosition.y)
        // zIndex 1 draws the pin above the other overlays.
        locationMarker.zIndex = 1f
    }


    private fun drawCircle(aMap: AMap, oriLatLng: LatLng) {
        if (hasDrawCircle) {
            return
        }
        hasDrawCircle = true


        aMap.addCircle(
            CircleOptions().center(oriLatLng)
                .radius(MapConst.circleRadius)
                .fillColor(MapConst.circleFillColor)
                .strokeColor(MapConst.circleStrokeColor)
                .strokeWidth(MapConst.circleStrokeWidth)
        )
    }

    private fun initZoom(aMap: AMap, oriLatLng: LatLng) {
        if (zoomInited) {
            return
        }
        zoomInited = true
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(oriLatLng))
        aMap.moveCamera(CameraUpdateFactory.zoomTo(MapConst.defaultMapZoom))


    }


    /**
     * Asks for coarse and fine location together; grantedFunc runs only from onGranted, and a
     * denial just shows a toast.
     */
    private fun preparePermission(grantedFunc: () -> Unit) {
        val permission = PermissionUtils.permission(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        permission.callback(object : PermissionUtils.SimpleCallback {
            override fun onDenied() {
                ToastUtils.showLong("没有定位权限...")
            }

            override fun onGranted() {
                grantedFunc()
            }
        })

        permission.request()
    }


    /**
     * 用搜索结果刷新列表
     */
    private fun updateListView(poiItems: ArrayList<PoiItem>) {

        // Items with an empty snippet are dropped; each kept item becomes a row with its title and
        // a "city-district-snippet" subtitle.
        mPoiItemDataList.clear()

        for (item in poiItems) {
            if (TextUtils.isEmpty(item.snippet)) {
                continue
            }
            Log.d("updateListViewTag", ("${item.cityName}-${item.adName}"))
            mPoiItemDataList.add(
                MyPoiItem(
                    "${item.title}",
                    "${item.cityName}-${item.adName}-${item.snippet}",
                    LatLng(item.latLonPoint.latitude, item.latLonPoint.longitude)
                )
            )
        }
        mPoiAdapter.notifyDataSetChanged()
        // Scrolls back to the top only when there are rows.
        if (mPoiItemDataList.size > 0) {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    fun doSearchQuery() {
        // Clears the text box after its text was read into searchKey; currentPage restarts at 0,
        // so each search asks for the first page.
        etSearch.setText("")
        currentPage = 0
        query = PoiSearch.Query(searchKey, searchType, "")

        query.cityLimit = true
        // 设置每页最多返回多少条poiitem
        query.pageSize = 20
        // 设置查第一页
        query.pageNum = currentPage

        // Without a map centre no request is sent; otherwise a new PoiSearch with its own listener
        // is built for each call.
        searchLatlonPoint?.let {
            poiSearch = PoiSearch(mContext, query)
            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
                override fun onPoiSearched(result: PoiResult, rCode: Int) {
                    progressBar.visibility = View.GONE
                    // searchKey is cleared on any response, so the next search started by a camera
                    // stop uses an empty keyword.
                    searchKey = ""
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        if (result.query != null) {
                            // Only a response whose query equals the current query field is used,
                            // so a reply to an earlier request is ignored.
                            if (result.query == query) {
                                poiItems = result.pois
                                val curPoi = poiItems
                                // A non-empty list refreshes the rows; an empty or null list shows
                                // a no-results toast and leaves the old rows in place.
                                if (curPoi != null && (curPoi as ArrayList<PoiItem>).size > 0) {
                                    updateListView(curPoi)
                                } else {
                                    ToastUtils.showLong("无搜索结果")
                                }
                            }
                        } else {
                            ToastUtils.showLong("无搜索结果")
                        }
                    }
                }
            })
            // 设置搜索区域为以lp点为圆心，其周围1000米范围
            val searchBound = PoiSearch.SearchBound(it, 1000, true);
            poiSearch.bound = searchBound
            poiSearch.searchPOIAsyn()
            progressBar.visibility = View.VISIBLE
        }
    }


    fun geoAddress() {

        // The GeocodeSearch and its listener are created on the first call and reused by later
        // ones.
        if (geocoderSearch == null) {
            geocoderSearch = GeocodeSearch(mContext)
            geocoderSearch!!.setOnGeocodeSearchListener(object :
                GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult, rCode: Int) {
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        if (result.regeocodeAddress != null && result.regeocodeAddress.formatAddress != null) {
                            // The title and snippet are province, city, district and township
                            // joined with no separator; the POI search is then chained from here.
                            val poiItem = PoiItem(
                                "regeo",
                                searchLatlonPoint,
                                "${result.regeocodeAddress.province + result.regeocodeAddress.city + result.regeocodeAddress.district + result.regeocodeAddress.township}",
                                "${result.regeocodeAddress.province + result.regeocodeAddress.city + result.regeocodeAddress.district + result.regeocodeAddress.township}"
                            )
                            firstItem = poiItem

                            doSearchQuery()
                        }
                    } else {
                        ToastUtils.showLong("error code is $rCode")
                    }
                }

                override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
            })
        }
        searchLatlonPoint?.let {
            // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            val query = RegeocodeQuery(it, 200f, GeocodeSearch.AMAP);
            geocoderSearch!!.getFromLocationAsyn(query)
        }


    }

    fun init(
        context: Context,
        mapView: MapView,
        etSearch: EditText,
        progressBar: View,
        savedInstanceState: Bundle?
    ) {
        mContext = context
        // MapView must receive onCreate before its map is read; the remaining lifecycle calls are
        // forwarded by the methods below.
        mapView.onCreate(savedInstanceState)


        aMap = mapView.map

        this.etSearch = etSearch
        this.progressBar = progressBar

        // Any editor action, not only search, takes the text as the keyword and runs a search;
        // returning true consumes the action.
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏键盘
                    KeyboardUtils.hideSoftInput(v)
                }
                searchKey = etSearch.text.toString()
                doSearchQuery()
                return true
            }
        })
        //进行全局保存
        thisMapView = mapView
        val mUiSettings = aMap.uiSettings
        //隐藏缩放按钮
        mUiSettings.isZoomControlsEnabled = false
        //隐藏自带按钮
        mUiSettings.isMyLocationButtonEnabled = false

        //监听到自己的定位变化
        aMap.addOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            // Runs on each fix: it updates oriLatLng, draws the circle and centres the camera
            // once, and replaces the location marker.
            override fun onMyLocationChange(location: Location) {
                val latitude = location.latitude
                val longitude = location.longitude
                oriLatLng = LatLng(
                    latitude, longitude
                )
                drawCircle(aMap, oriLatLng)
                initZoom(aMap, oriLatLng)
                addMarker(aMap, oriLatLng, oriLatLng)
            }

        })

        // The centre pin is added only after the map has loaded, because placing it uses the
        // projection of the camera target.
        aMap.setOnMapLoadedListener {
            addMarkerInScreenCenter(aMap, null)
        }

        // Location display and the camera listener are set up only after permission is granted, so
        // without permission panning starts no geocode or search.
        preparePermission {
            aMap.setMyLocationStyle(myLocationStyle)
            aMap.uiSettings.isMyLocationButtonEnabled = true
            aMap.isMyLocationEnabled = true

            myLocationStyle.showMyLocation(false)
            myLocationStyle.myLocationType(6)

            aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                    val target = cameraPosition.target
                    // After a pan, the stopped centre becomes searchLatlonPoint, and geoAddress
                    // and the pin jump run unless the move came from an item tap.
                    searchLatlonPoint = LatLonPoint(target.latitude, target.longitude)
                    Log.d(
                        "searchLatlonPoint",
                        "${cameraPosition.target.latitude}-${cameraPosition.target.longitude}"
                    )
                    if (!isItemClickAction) {
                        geoAddress()
                        startJumpAnimation()
                    }
                    isItemClickAction = false
                }

                override fun onCameraChange(cameraPosition: CameraPosition) {
                }
            })

        }


    }

    /**
     * Each of these four forwards one host lifecycle call to the MapView that init stored; the map
     * view needs these calls to work.
     */
    fun onDestroy() {
        thisMapView.onDestroy()
    }

    fun onPause() {
        thisMapView.onPause()
    }

    fun onResume() {
        thisMapView.onResume()
    }

    fun onSaveInstanceState(outState: Bundle) {
        thisMapView.onSaveInstanceState(outState)
    }

    //设置 poiRecycle
    fun setRecyclerView(activity: Activity, rvPoi: RecyclerView) {
        // The click handler moves to the tapped row and measures the straight-line distance in
        // metres from oriLatLng against circleRadius. With the default 500.0, a point 620 m away
        // is rejected and the camera returns to oriLatLng, while a point 300 m away closes the
        // activity and posts "address(subTitle)".
        mPoiAdapter =
            PoiAdapter(R.layout.view_holder_result, mPoiItemDataList) {
                isItemClickAction = true
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(it.curLatLng, MapConst.defaultMapZoom)
                )
                val distance = AMapUtils.calculateLineDistance(it.curLatLng, oriLatLng)

                if (distance > MapConst.circleRadius) {
                    ToastUtils.showLong("所选位置超出最大${MapConst.circleRadius}米范围，请选择范围内的点")
                    //重置成自己当前的位置
                    aMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            oriLatLng,
                            MapConst.defaultMapZoom
                        )
                    )
                } else {
                    activity.finish()
                    LiveDataBus.get().getAliveOwnerChannel<String>("LOCATION_MAP_SELECTED")
                        .postValue("${it.address}(${it.subTitle})")
                }

            }
        // Must run before any search result arrives, because updateListView uses mPoiAdapter and
        // recyclerView.
        recyclerView = rvPoi
        recyclerView.adapter = mPoiAdapter
    }

    /**
     * circleRadius is a var: a change affects the tap distance check at once, but the drawn circle
     * only if made before the first fix.
     */
    object MapConst {
        var circleRadius: Double = 500.0
        const val defaultMapZoom = 15f
        /**
         * Context.getColor exists from API 23; older versions use the Resources method.
         */
        val circleFillColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextDep.context().getColor(R.color.map_fill)
        } else ContextDep.context().resources.getColor(R.color.map_fill)


        val circleStrokeColor = Color.parseColor("#eeeeee")

        const val circleStrokeWidth = 1f
    }

    fun startJumpAnimation() {
        // Needs locationMarker from the map-loaded callback. The target is the map point 100 dp
        // above the pin on screen, found by converting to pixels and back.
        val latLng = locationMarker.position
        val startPoint = aMap.projection.toScreenLocation(latLng)
        startPoint.y -= SizeUtils.dp2px(100f)
        val endLatLng = aMap.projection.fromScreenLocation(startPoint)
        val mapAnimation: Animation = TranslateAnimation(endLatLng)
        // Traced: input 0 gives 0, 0.25 gives 0.375, 0.5 gives 0.5, 0.75 gives about 0.067 and 1
        // gives 0, so the pin rises toward the raised point and falls back to where it started.
        mapAnimation.setInterpolator { input ->
            // 模拟重加速度的interpolator
            if (input <= 0.5) {
                (0.5f - 2 * (0.5 - input) * (0.5 - input)).toFloat()
            } else {
                (0.5f - Math.sqrt((input - 0.5f).toDouble() * (1.5f - input).toDouble())).toFloat()
            }
        }
        //整个移动所需要的时间
        mapAnimation.setDuration(300)
        //设置动画
        locationMarker.setAnimation(mapAnimation)
        //开始动画
        locationMarker.startAnimation()
    }

}
