/*
 * Shared helpers for the hotfix code: a lazily built main-thread Handler, a check of whether code
 * runs in the app's main process, one-shot service alarms, a metadata lookup, reflective
 * registration of an extra asset package, and a factory for do-nothing interface proxies. The two
 * alarm functions build the same PendingIntent with request code 0 and identical flags. Because of
 * this, cancelAlarmTimer only removes an alarm set with an equivalent Intent. Below API 28,
 * getCurrentProcessName caches its answer in mProcessName.
 */
@file:JvmName("CommonUtilKt")

package com.ixmeto.flutter.hotfix.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import androidx.core.app.AlarmManagerCompat
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 主线程句柄
 */
val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * 当前进程的名称
 */
private var mProcessName: String? = null

/**
 * 获取当前进程名
 */
fun getCurrentProcessName(context: Context): String? {
    // From API 28 the platform call is used directly, and the cache is neither read nor written.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Application.getProcessName()
    }
    if (TextUtils.isEmpty(mProcessName)) {
        // Set to empty before the lookup. An empty value still passes isEmpty, so a lookup that
        // finds nothing is repeated on the next call.
        mProcessName = ""
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses?.forEach {
                if (it != null && it.pid == android.os.Process.myPid() && !TextUtils.isEmpty(it.processName)) {
                    mProcessName = it.processName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return mProcessName
}

/**
 * 当前是否是主进程
 * @return Boolean
 */
fun isInMainProcess(context: Context): Boolean {
    val mainProcess = context.applicationInfo?.processName
    val packageName =
        if (TextUtils.isEmpty(mainProcess)) context.packageName else mainProcess
    val processName = getCurrentProcessName(context)
    val currentProcess = if (TextUtils.isEmpty(processName)) "" else processName
    return packageName == currentProcess
}

/**
 * 设置定时任务
 * @param context 上下文全局对象
 * @param checkInterval 定时任务间隔时间
 * @param intent 定时任务详情
 */
fun setAlarmTimer(context: Context, checkInterval: Long, intent: Intent) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pendIntent = PendingIntent.getService(
        context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Schedules an exact alarm on the elapsed-realtime clock that may fire while the device is
    // idle and wakes it. For example, checkInterval 300000 fires about 5 minutes from now. It
    // fires once, so callers must set it again to repeat.
    AlarmManagerCompat.setExactAndAllowWhileIdle(
        alarmManager,
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + checkInterval,
        pendIntent
    )
}

/**
 * 取消定时任务
 * @param context 上下文对象
 * @param intent 定时任务的Intent
 */
fun cancelAlarmTimer(context: Context, intent: Intent) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Uses the same request code 0 and flags as setAlarmTimer, so that the lookup resolves to the
    // PendingIntent the alarm was set with.
    val pendIntent = PendingIntent.getService(
        context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    alarmManager.cancel(pendIntent)
}

/**
 * 获取应用元数据
 * @return [ApplicationInfo]对象
 */
fun getApplicationInfo(applicationContext: Context): ApplicationInfo? {
    return try {
        applicationContext.packageManager.getApplicationInfo(
            applicationContext.packageName,
            PackageManager.GET_META_DATA
        )
    } catch (exception: PackageManager.NameNotFoundException) {
        exception.printStackTrace()
        // Null only when the package manager cannot find this app's own package name.
        null
    }
}

/**
 * 通过反射调用AssetManager的隐藏方法addAssetPath(String path), 将资源包路径加入资源管理器
 */
@SuppressLint("PrivateApi", "DiscouragedPrivateApi")
fun addAssetPath(context: Context, assetsApkPath: String?) {
    val assets: AssetManager = context.assets
    try {
        val addAssetPath: Method =
            assets.javaClass.getMethod("addAssetPath", String::class.java)
        addAssetPath.isAccessible = true
        // addAssetPath returns 0 when the path was not added, and result == 0 is passed as the log
        // call's third argument.
        val result: Int = addAssetPath.invoke(assets, assetsApkPath) as Int
        Logger.w("addAssetPath", "addAssetPath result=$result", result == 0)
        // The listings below only log what the AssetManager now exposes, from the root down to
        // flutter_assets/assets/images; they change nothing.
        var list = assets.list("")
        list?.forEach {
            Logger.d("addAssetPath", ".=$it")
        }
        // assets资源文件的目录
        list = assets.list("flutter_assets")
        list?.forEach {
            Logger.d("addAssetPath", "flutter_assets=$it")
        }
        list = assets.list("flutter_assets/assets")
        list?.forEach {
            Logger.d("addAssetPath", "assets=$it")
        }
        // 查看图片资源文件
        list = assets.list("flutter_assets/assets/images")
        list?.forEach {
            Logger.d("addAssetPath", "images=$it")
        }
    } catch (e: Exception) {
        // Any reflection or listing failure is only logged, so callers get no signal that the path
        // was not added.
        Logger.e("addAssetPath", "addAssetPath() -> e=${e.message}", true)
    }
}

/**
 * Java风格的[InvocationHandler]什么都不操作
 */
internal val NO_OP_HANDLER = InvocationHandler { _, _: Method, _ ->
    // no op
}

/**
 * 创建一个所有方法都不做任何操作的接口代理
 */
internal inline fun <reified T> noOpDelegate(): T {
    val javaClass = T::class.java
    // The handler's lambda yields Unit, which the proxy discards for methods declared void. This
    // fits interfaces whose methods return nothing.
    return T::class.java.cast(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(javaClass), NO_OP_HANDLER))!!
}
