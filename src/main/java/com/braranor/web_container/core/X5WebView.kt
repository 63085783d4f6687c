/*
 * Wraps the Tencent X5 WebView for a fragment. Construction applies fixed settings (script on,
 * wide viewport with zoom, multiple windows, DOM storage, no caching) and turns off overscroll.
 * javaCallJs runs script only while the fragment is attached to an activity. setDebugMode turns on
 * an overlay that drawChild paints. destroy runs the parent teardown first and then clears a
 * static framework callback by reflection.
 */
package com.braranor.web_container.core

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.view.View
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.LogUtils
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import java.lang.reflect.Field

/**
 * X5WebView
 *
 * 针对X5WebView的一些定制化操作
 *
 * @property mWebPageFragment
 * @constructor
 */
class X5WebView constructor(private val mWebPageFragment: Fragment) :
    WebView(mWebPageFragment.requireActivity()) {

    /**
     * drawChild reads this on every pass, and setDebugMode does not force a redraw, so the overlay
     * changes at the next draw.
     */
    private var ifDebug = false

    init {
        initWebViewSettings()
        this.isClickable = true
        this.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * 绘制debug视图
     */
    private fun drawDebugView(canvas: Canvas) {
        canvas.save()
        val mPaint = Paint()
        // ARGB value with alpha 0x7F makes the text half transparent; the text lines start at y=50
        // and are 50 px apart.
        mPaint.color = 0x7FFF0000
        mPaint.textSize = 24f
        mPaint.isAntiAlias = true
        // A non-null extension means the X5 core is rendering; otherwise the second line reports
        // the system core.
        if (x5WebViewExtension != null) {
            canvas.drawText(
                "${context.packageName}-pid:${android.os.Process.myPid()}", 10f, 50f, mPaint
            )
            canvas.drawText(
                "X5  Core:${QbSdk.getTbsVersion(context)}", 10f, 100f, mPaint
            )
        } else {
            canvas.drawText(
                "${context.packageName}-pid:${android.os.Process.myPid()}", 10f, 50f, mPaint
            )
            canvas.drawText("Sys Core", 10f, 100f, mPaint)
        }
        canvas.drawText(Build.MANUFACTURER, 10f, 150f, mPaint)
        canvas.drawText(Build.MODEL, 10f, 200f, mPaint)
        canvas.restore()
    }

    /**
     * 初始化WebViewSettings
     */
    private fun initWebViewSettings() {
        val webSetting = this.settings
        webSetting.javaScriptEnabled = true // 启用js

        //自适应屏幕
        webSetting.useWideViewPort = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = true

        webSetting.javaScriptCanOpenWindowsAutomatically = true //设置js可以直接打开窗口，如window.open()，默认为false
        webSetting.setSupportMultipleWindows(true) //是否可以支持多窗体
        webSetting.allowFileAccess = true // 允许访问文件
        webSetting.setAppCacheEnabled(false) //是否使用缓存
        webSetting.domStorageEnabled = true // 开启DOM storage API 功能
        webSetting.allowContentAccess = true
        webSetting.setGeolocationEnabled(true) //是否使用地理位置
        webSetting.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)//缓存最大值
        webSetting.pluginState = WebSettings.PluginState.ON_DEMAND
        // With the app cache also disabled, every load comes from the network.
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * 释放所有的WebView回调
     */
    @SuppressLint("PrivateApi")
    private fun releaseAllWebViewCallback() {
        try {
            val sConfigCallback: Field =
                Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback")
            sConfigCallback.isAccessible = true
            // The field is static, so the receiver is null; if the class or field is absent, the
            // caught exceptions make this a no-op.
            sConfigCallback[null] = null
        } catch (e: NoSuchFieldException) {
        } catch (e: ClassNotFoundException) {
        } catch (e: IllegalAccessException) {
        }
    }

    override fun destroy() {
        super.destroy()
        releaseAllWebViewCallback()
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val drawChild = super.drawChild(canvas, child, drawingTime)
        //debug处理
        if (!ifDebug) return drawChild
        // Painted after the child so it sits on top, and repainted once for each child drawn.
        drawDebugView(canvas)
        return drawChild
    }

    /**
     * java call js
     * @param jsCodes String
     */
    fun javaCallJs(jsCodes: String) {
        LogUtils.dTag(TAG, jsCodes.toString())
        val activity: Activity? = mWebPageFragment.activity
        // A detached fragment has no activity, so the script is silently dropped after being
        // logged.
        activity?.let {
            if (Build.VERSION.SDK_INT < 18) {
                loadUrl("javascript:$jsCodes")
            } else {
                // From API 18 the call is posted to the UI thread and its result is only logged;
                // older versions load it as a javascript: URL on the calling thread.
                activity.runOnUiThread {
                    this.evaluateJavascript("javascript:$jsCodes") {
                        LogUtils.dTag(TAG, "Java 调用Js ${jsCodes}之后收到返回值  onReceiveValue:$it")
                    }
                }
            }
        }
    }

    /**
     * 设置DEBUG模式，绘制当前WebView的关键参数
     * @param ifDebug Boolean
     */
    fun setDebugMode(ifDebug: Boolean) {
        this.ifDebug = ifDebug
    }

    companion object {
        const val TAG = "X5WebViewTag"
    }
}
