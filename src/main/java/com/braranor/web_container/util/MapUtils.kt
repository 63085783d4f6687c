/*
 * Builds a route-planning URI for one of three navigation apps and starts it restricted to that
 * app's package, after checking that the activity is present and the app installed; otherwise a
 * toast names the missing app.
 */
package com.braranor.web_container.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils

/**
 * 调起第三方地图导航到目标点（坐标为高德/国测局坐标）
 */
object MapUtils {

    fun openGaodeMap(act: Activity?, latLng: LatLng, name: String) {
        // Uri.encode escapes the destination name, so spaces or characters like & and | cannot
        // split the query.
        open(
            act, "com.autonavi.minimap", "高德地图",
            "amapuri://route/plan/?dlat=${latLng.latitude}&dlon=${latLng.longitude}&dname=${Uri.encode(name)}&dev=0&t=0"
        )
    }

    fun openBaiduMap(act: Activity?, latLng: LatLng, name: String) {
        // Only this URI declares the coordinate system, via coord_type=gcj02.
        open(
            act, "com.baidu.BaiduMap", "百度地图",
            "baidumap://map/direction?destination=latlng:${latLng.latitude},${latLng.longitude}|name:${Uri.encode(name)}&coord_type=gcj02&mode=driving"
        )
    }

    fun openTentcentMap(act: Activity?, latLng: LatLng, name: String) {
        open(
            act, "com.tencent.map", "腾讯地图",
            "qqmap://map/routeplan?type=drive&tocoord=${latLng.latitude},${latLng.longitude}&to=${Uri.encode(name)}"
        )
    }

    private fun open(act: Activity?, packageName: String, appName: String, uri: String) {
        act ?: return
        if (!AppUtils.isAppInstalled(packageName)) {
            ToastUtils.showShort("没有安装$appName")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // setPackage makes the intent explicit, so no chooser appears and no other handler can
        // take it.
        intent.setPackage(packageName)
        act.startActivity(intent)
    }
}
