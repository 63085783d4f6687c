/*
 * Starts the push SDKs once per process through a lazily created singleton. init stores the app
 * identity in Config.AppInfo and initializes PushManager on every device. It then runs at most one
 * vendor setup, chosen by the ROM checks in RomUtil. A private flag is set at the end of init, so
 * later calls return early.
 */
package com.ixmeto.xs_push_plugin

import android.app.ActivityManager
import android.content.Context
import com.igexin.sdk.PushManager
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_push_plugin.util.RomUtil

class XsPush {

    companion object {
        @get:JvmName("lazyInstance")
        private val instance: XsPush by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            XsPush()
        }

        @JvmStatic
        fun getInstance(): XsPush = instance
    }

    fun hasInit(): Boolean {
        return init
    }

    fun init(context: Context,
             pushAppId: String?,
             appVersion: String?,
             xiaoMiPushAppId: String?,
             xiaoMiPushKey: String?) {
        // A repeated call only logs and returns, keeping the first configuration.
        if (hasInit()) {
            LogUtil.e("push sdk is already init")
            return
        }
        // If either value is null, nothing is configured and the flag stays false, so init can be
        // called again.
        if (pushAppId == null || appVersion == null) {
            LogUtil.e("pushAppId and appVersion cannot be null!!!")
            return
        }
        Config.AppInfo.appId = pushAppId
        Config.AppInfo.appVersion = appVersion

        PushManager.getInstance().initialize(context)

        // The checks run in order and the first match wins. Any other ROM gets only the base SDK.
        when {
            RomUtil.isMiui() -> {
                configXiaoMiPush(context, xiaoMiPushAppId, xiaoMiPushKey)
            }
            RomUtil.isOppo() -> {
                configOppoPush(context)
            }
            RomUtil.isVivo() -> {
                configVivoPush(context)
            }

            else -> {

            }

        }
        init = true

    }

    private var init = false
    /**
     * Initializes the Vivo client and turns push on. The callback logs the state it reports with
     * the current registration id, and support is logged separately.
     */
    private fun configVivoPush(context: Context) {
        PushClient.getInstance(context).initialize()
       // 打开push开关
        PushClient.getInstance(context).turnOnPush {
            LogUtil.e("vivo push init : $it; regId:" + PushClient.getInstance(context).regId)
        }
        LogUtil.e("PushClient.getInstance(context).isSupport : " + PushClient.getInstance(context).isSupport())

    }

    private fun configOppoPush(context: Context) {

    }


    private fun configXiaoMiPush(context: Context, appKey: String?, appSecret: String?) {
        // Only reads and logs the current Xiaomi registration id. Any exception is caught and
        // logged, so init still completes.
        try {
            LogUtil.d("获取小米regId成功，regId = " + MiPushClient.getRegId(context))
        } catch (e: Exception) {
            LogUtil.e("获取小米regId失败,e = " + e.message)
            e.printStackTrace()
        }


    }

    /**
     * 判断当前是否运行在主进程
     */
    private fun shouldInit(context: Context): Boolean {
        // Returns true only when an entry in the running-process list has this process's pid and
        // the application's main process name, meaning the caller runs in the main process.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        val mainProcessName = context.applicationInfo.processName
        val myPid = android.os.Process.myPid()
        for (info in processInfos) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }
}
