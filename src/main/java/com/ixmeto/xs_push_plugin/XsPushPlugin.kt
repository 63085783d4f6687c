/*
 * Connects a Flutter method channel named "xs_push_plugin" to native push functions. onMethodCall
 * routes each incoming call name to the push SDK's PushManager, to UserConnectEngine or to a local
 * helper, and answers through the Result. The handlers share one context, which setContext stores
 * and also uses to initialize PreferenceUtils. setContext is called from either the legacy
 * registerWith path or onAttachedToEngine, and both paths also hand their messenger to
 * XsPushBridge. initPushSDK must run before bindUser and unbindUser, which check XsPush.hasInit(),
 * and onAttachedToActivity records in a shared flag whether a non-route activity was attached.
 */
package com.ixmeto.xs_push_plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.annotation.NonNull

import com.igexin.sdk.PushManager
import com.ixmeto.xs_push_plugin.route.RouteActivity
import com.ixmeto.xs_push_plugin.util.LogUtil
import com.ixmeto.xs_push_plugin.vendor.UserConnectEngine
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/** XsPushPlugin */
class XsPushPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context or the registrar's active context; several handlers check
     * isInitialized first and reply with an error code instead of throwing on the lateinit read.
     */
    private lateinit var context: Context

    companion object {
        /**
         * Error code sent by turnOnPush, turnOffPush, isPushTurnedOn and setHwBadgeNum when no
         * context is stored; the error message is the method name.
         */
        const val ERROR_CONTEXT_NOT_INITIALIZED = "error_context_not_initialized"
        // 标记主界面是否被拉起
        @JvmField
        var MAIN_ACTIVITY_LAUNCHED = false

        /**
         * Legacy registration path: it builds its own channel and plugin instance, so the
         * instance's channel field stays unassigned and only its context is set.
         */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            LogUtil.e("registerWith")
            val channel = MethodChannel(registrar.messenger(), "xs_push_plugin")
            val instance = XsPushPlugin()
            instance.setContext(registrar.activeContext())
            channel.setMethodCallHandler(instance)
            XsPushBridge.getInstance().registerMethodChannel(registrar.messenger())
        }
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        LogUtil.e("registeronAttachedToEngineWith")
        // The channel is kept in the field so that onDetachedFromEngine can remove this handler
        // later.
        channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "xs_push_plugin")
        setContext(flutterPluginBinding.applicationContext)
        channel.setMethodCallHandler(this)
        XsPushBridge.getInstance().registerMethodChannel(flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Without this guard, detaching an instance whose channel was never assigned would throw
        // on the lateinit read.
        if (::channel.isInitialized) {
            channel.setMethodCallHandler(null);
        }
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "checkNotifySetting" -> {
                result.success(UserConnectEngine.checkNotifySetting(context))
            }
            "openAppSetting" -> {
                UserConnectEngine.openAppSetting(context)
                result.success(true)
            }
            "playBee" -> {
                UserConnectEngine.playBee(context)
                result.success(true)
            }
            "vibrate" -> {
                UserConnectEngine.vibrate(context)
                result.success(true)
            }
            "initPushSDK" -> {
                // A null argument map makes every value below null through the safe calls, and as?
                // also yields null when a value has the wrong type.
                val arguments = call.arguments as Map<String, Any>?
                val pushAppId = arguments?.get("pushAppId") as? String
                val appVersion = arguments?.get("appVersion") as? String
                val xiaoMiAppId = arguments?.get("xiaoMiAppId") as? String
                val xiaoMiAppKey = arguments?.get("xiaoMiAppKey") as? String
                val deviceId = arguments?.get("deviceId") as? String
                val baseUrl = arguments?.get("baseUrl") as? String

                // 设置 deviceId
                if (deviceId != null && !deviceId.isBlank()) {
                    Config.deviceId = deviceId
                } else {
                    Config.initDeviceId(context)
                }

                // 设置 BASE_URL
                if (baseUrl != null && !baseUrl.isBlank()) {
                    Config.BASE_URL = baseUrl
                    Config.reset()
                } else {
                    Config.BASE_URL = "http://msgbox.example/"
                }

                // Any exception from either init is caught and reported as success(false), so Dart
                // receives a boolean rather than a platform error.
                try {
                    XsPush.getInstance().init(context, pushAppId, appVersion, xiaoMiAppId, xiaoMiAppKey)
                    // Reads the client id stored under the key "flutter.key_push_client_id" and
                    // passes an empty string when it is absent; this needs PreferenceUtils to have
                    // been initialized by setContext.
                    UserConnectEngine.init(context, PreferenceUtils.getString("flutter.key_push_client_id") ?: "")
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "bindUser" -> { // 绑定用户ID
                val arguments = call.arguments as Map<String, Any>?
                if (!XsPush.getInstance().hasInit()) {
                    LogUtil.e("you must call 'initPushSDK' before 'bindUser'")
                    result.error("", "you must call 'initPushSDK' before 'bindUser'", "")
                    return
                }
                val userId = arguments?.get("userId") as? String
                val bizType = arguments?.get("bizType") as? String
                val token = arguments?.get("token") as? String
                val isEnabledMultiTerminal = arguments?.get("isEnabledMultiTerminal") as? Boolean
                // All four values may be null and are passed on unchanged.
                UserConnectEngine.bindUser(userId, bizType, token, isEnabledMultiTerminal)
                result.success(true)
            }
            "unbindUser" -> { // 解绑用户ID
                val arguments = call.arguments as Map<String, Any>?
                if (!XsPush.getInstance().hasInit()) {
                    LogUtil.e("you must call 'initPushSDK' before 'unbindUser'")
                    result.error("", "you must call 'initPushSDK' before 'unbindUser'", "")
                    return
                }
                val userId = arguments?.get("userId") as? String
                val bizType = arguments?.get("bizType") as? String
                // In the unbind call below, any missing userId, bizType or token is replaced by
                // the matching value held in Config.AppInfo.
                val token = arguments?.get("token") as? String

                // 执行解绑用户ID
                UserConnectEngine.unbindUser(userId ?: Config.AppInfo.userId, bizType ?: Config.AppInfo.bizType, token ?: Config.AppInfo.token)
                result.success(true)
            }
            "turnOnPush" -> { // 打开推送
                // Unlike the UserConnectEngine handlers above, the PushManager handlers check the
                // context before using it.
                if (!::context.isInitialized) {
                    result.error(ERROR_CONTEXT_NOT_INITIALIZED, "turnOnPush", "")
                    return
                }
                val pushManger = PushManager.getInstance()
                pushManger.turnOnPush(context)
                result.success(true)
            }
            "turnOffPush" -> { // 关闭推送
                if (!::context.isInitialized) {
                    result.error(ERROR_CONTEXT_NOT_INITIALIZED, "turnOffPush", "")
                    return
                }
                val pushManger = PushManager.getInstance()
                pushManger.turnOffPush(context)
                result.success(true)
            }
            "isPushTurnedOn" -> {
                if (!::context.isInitialized) {
                    result.error(ERROR_CONTEXT_NOT_INITIALIZED, "isPushTurnedOn", "")
                    return
                }
                val pushManger = PushManager.getInstance()
                result.success(pushManger.isPushTurnedOn(context))
            }
            "setDebugLogger" -> {
                // When no TAG is given the tag is "PUSH_LOG"; a non-string TAG is logged through
                // its toString().
                val arguments = call.arguments as Map<String, Any>?
                val tag = arguments?.get("TAG") ?: "PUSH_LOG"

                val pushManger = PushManager.getInstance()
                // Each debug message from the SDK is written to Logcat at info level under the
                // chosen tag, and checkManifest then runs with the same context.
                pushManger.setDebugLogger(context) { s ->
                    Log.i(
                        tag.toString(),
                        s
                    )
                }
                pushManger.checkManifest(context)
                result.success(true)
            }
            "setHwBadgeNum" -> {
                if (!::context.isInitialized) {
                    result.error(ERROR_CONTEXT_NOT_INITIALIZED, "setHwBadgeNum", "")
                    return
                }
                // When badgeNum is absent or is not an Int, the badge is set to 0.
                val arguments = call.arguments as Map<String, Any>?
                PushManager.getInstance()
                    .setHwBadgeNum(context, (arguments?.get("badgeNum") as? Int) ?: 0)
                result.success(true)
            }
            "generateIntentUri" -> {
                // pkg and payLoad are cast to String and msgId and pushType to Int; the argument
                // key is "payLoad", while the intent extra below is named "payload".
                val arguments = call.arguments as Map<String, Any>?
                generateIntentUri(
                    arguments?.get("pkg") as String,
                    arguments!!["msgId"] as Int,
                    arguments["pushType"] as Int,
                    arguments["payLoad"] as String,
                    result
                )
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Builds an explicit intent aimed at RouteActivity inside the given package and returns it to
     * Dart as a string instead of starting it.
     */
    private fun generateIntentUri(
        pkg: String,
        msgId: Int,
        pushType: Int,
        payload: String,
        result: Result
    ) {
        val intent = Intent()
        intent.setPackage(pkg)
        intent.putExtra("msgId", msgId)
        intent.putExtra("pushType", pushType)
        intent.putExtra("payload", payload)
        // The custom action together with the explicit component means the URI resolves only to
        // RouteActivity within pkg.
        intent.action = "com.ixmeto.action.push"
        intent.component =
            ComponentName(pkg, "com.ixmeto.xs_push_plugin.route.RouteActivity")
        // URI_INTENT_SCHEME encodes the intent as an "intent:" URI that carries the action,
        // package, component and typed extras; for example, msgId 5 appears as i.msgId=5.
        LogUtil.d("intent: ${intent.toUri(Intent.URI_INTENT_SCHEME)}")
        result.success(intent.toUri(Intent.URI_INTENT_SCHEME))
    }

    /**
     * PreferenceUtils must be initialized here because initPushSDK reads the stored client id
     * through it.
     */
    fun setContext(context: Context) {
        this.context = context
        PreferenceUtils.init(context)
    }

    private fun setBadgeForHW(badgeNum: Int) {
        val extra = Bundle()
        extra.putString("package", "com.ixmeto.push") // 包名
        extra.putString("class", "com.ixmeto.xs_push_plugin_example.MainActivity") // 入口activity，包括包名路径
        extra.putInt("badgenumber", badgeNum) // 未读消息数量，角标个数
        context.contentResolver.call(
            Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
            "change_badge",
            null,
            extra
        )
    }

    /**
     * An attachment to any activity other than RouteActivity sets the flag; an attachment to
     * RouteActivity alone leaves it false.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // 判断主界面是否被拉起
        if (binding.activity !is RouteActivity) {
            MAIN_ACTIVITY_LAUNCHED = true
        }
    }
    /**
     * This callback and the remaining activity callbacks do nothing, so a flag that is already set
     * stays true after a detach or a configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
