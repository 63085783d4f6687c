/*
 * Hosts the native map point-picking screen. onCreate reads the radius from the launch extras,
 * creates MyAMapHelper and gives it the map view, search field, progress bar and saved state, then
 * sets up the POI list. Every later lifecycle callback is forwarded to that same helper, so the
 * helper must be created in onCreate before any of them run.
 */
package com.braranor.web_container.page.map

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import container.res.generated.values.IdRes
import container.res.generated.values.LayoutRes

// 原生端地图选点的页面
class MapActivity : AppCompatActivity() {

    // 地图控制器
    private lateinit var myMapHelper: MyAMapHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_map)
        // Runs before the helper is built, so MapConst.circleRadius already holds the requested
        // radius when the helper is created.
        readIntent()
        myMapHelper = MyAMapHelper()
        myMapHelper.init(
            this.applicationContext
            , findViewById(IdRes.mapView)
            , findViewById(IdRes.etSearch)
            , findViewById(IdRes.progressBar)
            , savedInstanceState
        )
        initView()
    }

    /**
     * 控件了初始化
     */
    private fun initView() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(IdRes.rvPoi).layoutManager = linearLayoutManager
        myMapHelper.setRecyclerView(this, findViewById(IdRes.rvPoi))
    }

    // 从跳转参数中读取选点半径，解析失败时使用默认值
    private fun readIntent() {
        // Without extras, the radius keeps whatever value MyAMapHelper.MapConst already holds.
        val bundle = intent.extras?: return
        bundle.apply {
            val jumpParam = bundle.getString("jumpParams")
            jumpParam?.let {
                val selectMapPointBean = SelectMapPointBean.parse(it)
                selectMapPointBean?.apply {
                    // A radius of "800" becomes 800.0, and a non-numeric one such as "abc" throws
                    // and falls back to 500.0. If the JSON itself fails to parse, the radius is
                    // left unchanged.
                    MyAMapHelper.MapConst.circleRadius =
                        try {
                            radius.toDouble()
                        }
                        catch (e:Exception) {
                            500.0
                        }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        myMapHelper.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        myMapHelper.onResume()
    }

    override fun onPause() {
        super.onPause()
        myMapHelper.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        myMapHelper.onDestroy()
    }
}
