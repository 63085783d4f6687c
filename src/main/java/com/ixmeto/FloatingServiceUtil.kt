/*
 * FloatingServiceUtil starts or stops FloatingLogService with the application context, refusing to
 * start without overlay permission. The service adds a button-over-text column at the top end of
 * the screen; tapping the button rereads each .log file's tail from the offline-package log folder
 * and toggles the text, and onDestroy removes what onCreate added.
 */
package com.ixmeto

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.Utils
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import java.io.File

/**
 * 日志悬浮窗的开关
 */
object FloatingServiceUtil {

    /**
     * 启动日志悬浮窗；没有悬浮窗权限时不启动，返回 false
     */
    fun startFloatingButtonService(): Boolean {
        val context = Utils.getApp()
        // Settings.canDrawOverlays needs API 23; without this permission the service's overlay
        // addView would be rejected.
        if (!Settings.canDrawOverlays(context)) return false
        context.startService(Intent(context, FloatingLogService::class.java))
        return true
    }

    /**
     * 关闭日志悬浮窗；悬浮窗没有开着时返回 false
     */
    fun stopService(): Boolean {
        val context = Utils.getApp()
        // stopService returns true only if a running service was actually stopped.
        return context.stopService(Intent(context, FloatingLogService::class.java))
    }
}

/**
 * 日志悬浮窗：浮在所有页面上的“日志”按钮，点击展开/收起各日志文件的最新内容
 */
class FloatingLogService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var floatingView: LinearLayout
    private lateinit var logView: TextView

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        logView = TextView(this).apply {
            setBackgroundColor(0xDD000000.toInt())
            setTextColor(Color.WHITE)
            textSize = 10f
            visibility = View.GONE
        }
        val button = TextView(this).apply {
            text = "日志"
            setBackgroundColor(0xDD1565C0.toInt())
            setTextColor(Color.WHITE)
            setPadding(24, 16, 24, 16)
            setOnClickListener { toggleLog() }
        }
        floatingView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(logView)
        }
        // TYPE_APPLICATION_OVERLAY is required for app overlays from Android 8 on; older versions
        // use TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE keeps key input and back presses going to the app underneath while
        // the overlay still takes taps.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.END
        windowManager.addView(floatingView, params)
    }

    private fun toggleLog() {
        if (logView.visibility == View.VISIBLE) {
            logView.visibility = View.GONE
            return
        }
        // Logs are reread on every expand, so the text is a snapshot from the moment of tapping.
        logView.text = readLatestLogs()
        logView.visibility = View.VISIBLE
    }

    /**
     * 日志目录下每个 .log 文件的最后 20 行
     */
    private fun readLatestLogs(): String {
        // listFiles returns null when the folder is missing or unreadable, which isNullOrEmpty
        // also covers.
        val files = File(OfflinePkgSaveSpUtil.getExactLogSaveFolder()).listFiles { file -> file.name.endsWith(".log") }
        if (files.isNullOrEmpty()) return "暂无日志"
        // Files appear in name order, each headed by [name]; readLines loads a whole file before
        // takeLast keeps up to 20 lines, so a 3-line file shows all 3.
        return files.sortedBy { it.name }.joinToString("\n") { file ->
            "[${file.name}]\n" + file.readLines().takeLast(20).joinToString("\n")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the view balances the addView in onCreate; without it the overlay would outlive
        // the service.
        windowManager.removeView(floatingView)
    }
}
