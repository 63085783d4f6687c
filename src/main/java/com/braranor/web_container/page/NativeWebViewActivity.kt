/*
 * Hosts a WebPageFragment built from the intent extras, with an image browser overlaid on top of
 * it. readIntent takes either a JSON "jumpParams" object (URL, style, HTML, status-bar and gesture
 * flags) or a plain scanned URL. onBack handles each back press in a fixed order and always
 * consumes it: an open image browser closes first, then the double-press exit applies when
 * gestures are disabled, then the press goes to the page or the fragment's own history, and the
 * activity finishes last. completePages checks the activity stack and launches the splash activity
 * when the main activity is absent.
 */
package com.braranor.web_container.page

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.braranor.web_container.R
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.util.ActivityStackUtil
import com.braranor.web_container.view.MyViewPagerFixed
import com.gyf.immersionbar.ImmersionBar

class NativeWebViewActivity : BaseActivity() {

    /**
     * Only addWebFragment sets this. readIntent skips addWebFragment when there are no extras or
     * "jumpParams" does not parse.
     */
    lateinit var webPageFragment: WebPageFragment
        private set
    lateinit var url: String
    /**
     * Inflated once and reused by every exit-hint toast.
     */
    private val toastView: View by lazy {
        LayoutInflater.from(ContextDep.context()).inflate(R.layout.toast_custom, null)
    }

    private var disablePopGesture: Boolean = false
    private var statueBarDark: Boolean = true
    /**
     * Time in milliseconds of the last exit-hint toast. onBack compares each press against it.
     */
    private var time: Long = 0

    /**
     * The views are looked up on first use, so the layout must already be set.
     */
    private val imageBrowserDelegate: ImageBrowserDelegate by lazy {
        val viewPager = findViewById<MyViewPagerFixed>(R.id.view_pager)
        val tvTag = findViewById<TextView>(R.id.tv_tag)
        val clImgBrowner = findViewById<ConstraintLayout>(R.id.cl_img_browner)
        ImageBrowserDelegate(viewPager, tvTag, clImgBrowner, this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_native_webview
    }

    override fun initListener() {
    }

    override fun initData() {
        readIntent()
    }

    override fun initView() {
        ImmersionBar.with(this)
            .apply {
                statusBarColor(R.color.transparent)
                statusBarDarkFont(true)
                init()
            }
    }

    override fun showImageBrowser(current: Int, images: List<String>) {
        imageBrowserDelegate.show(current, images)
    }

    override fun onBack(): Boolean {
        if (imageBrowserDelegate.hide()) {
            return true
        }
        if (disablePopGesture) {
            // The first press shows the toast; a second press within 1000 ms calls
            // AppUtils.exitApp() instead.
            if (System.currentTimeMillis() - time > 1000) {
                ToastUtils.make().show(toastView)
                // Each toast resets the timestamp. Presses at 5000 and 5800 ms exit (a gap of
                // 800). Presses at 5000 and 6200 ms show a second toast (a gap of 1200).
                time = System.currentTimeMillis()
            } else {
                AppUtils.exitApp()
            }
            return true
        }
        Log.d("isBlockTag", "isBlock->${isBlock()} \n 如果是true，back事件交由H5自行处理,否则直接finish")
        // When blocked, the press is only reported to the page through the callback id, and the
        // activity stays open.
        if (isBlock()) {
            webPageFragment.javaCallJsCallback(getBlockCallbackId())
        } else {
            // A false result means the fragment had nothing to go back to.
            if (!webPageFragment.onBack()) {
                finish()
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_webview)
    }

    /**
     * Back key presses are fully consumed by onBack. Other keys get default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onBack()
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }

    private fun readIntent() {
        val extras = intent.extras ?: return
        extras.getString("jumpParams")?.also {
            // Inside the inline `also`, `return` exits readIntent itself. If parsing fails, the
            // scan fallback is not tried either.
            val bean = NativeWebViewBean.parse(it) ?: return
            statueBarDark = bean.statueBarDark
            disablePopGesture = bean.disablePopGesture
            this@NativeWebViewActivity.url = bean.url
            addWebFragment(bean.url, bean.style, bean.htmlContent)
        } ?: run {
            // A missing scan URL becomes "", which is not null, so addWebFragment keeps it and
            // does not substitute about:blank.
            url = extras.getString("urlFromScanActivity") ?: ""
            addWebFragment(url, WebPageStyle.NAVIGATION.value)
        }
    }

    private fun addWebFragment(url: String?, style: Int, htmlContent: String = "") {
        // Only a null URL becomes "about:blank".
        this.webPageFragment = WebPageFragment(url ?: "about:blank", style, htmlContent)
        showFragment(this.webPageFragment, R.id.fl_frag)
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .apply {
                statusBarColor(R.color.transparent)
                // This replaces the dark font set in initView with the flag from "jumpParams",
                // which defaults to true.
                statusBarDarkFont(statueBarDark)
                init()
            }
    }

    companion object {
        /**
         * completePages does nothing while this is 0, and nothing in this class changes it.
         */
        var appStartupRecord = 0
    }

    /**
     * Nothing happens unless both PageConfig classes are set. Activities are matched by class name
     * string.
     */
    fun completePages(tag: String) {
        if (appStartupRecord == 0) return
        Log.d("completePages", "tag:->$tag")
        // 当前页面栈
        val p = ActivityStackUtil.getCurrentStack()
        val mainActivityClz = PageConfig.mainActivityClz
        val splashActivity = PageConfig.splashActivity
        if (mainActivityClz != null && splashActivity != null) {
            var f = false
            for (activity in p) {
                Log.d(
                    "completePages",
                    "当前-${activity.javaClass::getName.invoke()} -- 对比目标 ${mainActivityClz::getName.invoke()}"
                )
                // Any matching entry in the stack sets the flag, and other entries are left open.
                if (activity.javaClass::getName.invoke() == mainActivityClz::getName.invoke()) {
                    f = true
                } else if (activity.javaClass::getName.invoke() == "com.ixmeto.xs_push_plugin.route.RouteActivity") {
                    // 关闭推送入口模块
                    activity.finish()
                }
            }
            // The splash activity is started on top, and this activity is not finished.
            if (!f) {
                Log.d("completePages", "不包含mainActivity, 启动SplashActivity")
                startActivity(
                    Intent(
                        this,
                        splashActivity
                    )
                )
            } else {
                Log.d("completePages", "包含mainActivity, 无需打开SplashActivity")
            }
        }
    }
}
