/*
 * Passes Flutter method calls on the "bugly_flutter_plugin" channel to the Bugly CrashReport SDK.
 * onAttachedToEngine creates the channel and stores the plugin binding, and the lazily read
 * application context comes from that binding. So every handler that uses mContext needs the
 * engine attached first. onMethodCall dispatches on the method name and calls CrashReport. It
 * answers success(null) for each known method, whatever the arguments held, and notImplemented for
 * any other name.
 */
package com.ixmeto.bugly_flutter_plugin

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class BuglyFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // 此框架中使用MethodChannel与Flutter进行通信
    private lateinit var channel: MethodChannel
    private lateinit var mFlutterPluginBinding: FlutterPluginBinding
    private var binding: ActivityPluginBinding? = null

    /**
     * Read on first use and then cached; touching it before onAttachedToEngine sets the lateinit
     * binding throws UninitializedPropertyAccessException.
     */
    private val mContext: Context by lazy {
        mFlutterPluginBinding.applicationContext
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
    }

    // FlutterPlugin override methods
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bugly_flutter_plugin")
        channel.setMethodCallHandler(this)

        mFlutterPluginBinding = flutterPluginBinding
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Only the handler is removed; the stored binding and the cached context stay.
        channel.setMethodCallHandler(null)
    }

    // MethodCallHandler override methods
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                // A missing appId stays null and is passed on to initCrashReport as is.
                val appId: String? = call.argument("appId")
                // A missing or null debug flag becomes false.
                val debug: Boolean = call.argument("debug") ?: false
                // Every userStrategy key is optional; each present value is cast directly, so
                // deviceId, deviceModel and appChannel must be String and reportDelay a number,
                // or the cast throws.
                val map: Map<String, Any?>? = call.argument("userStrategy")
                val userStrategy = CrashReport.UserStrategy(mContext).apply {
                    map?.let {
                        it["deviceId"]?.let {
                            setDeviceID(it as String)
                        }
                        it["deviceModel"]?.let {
                            setDeviceModel(it as String)
                        }
                        it["appChannel"]?.let {
                            setAppChannel(it as String)
                        }
                        it["reportDelay"]?.let {
                            setAppReportDelay((it as Number).toLong())
                        }
                    }
                }
                // When no userStrategy map was sent, none of the four setters ran, so the strategy
                // carries only the context.
                CrashReport.initCrashReport(mContext, appId, debug, userStrategy)
                result.success(null)
            }
            "testCrash" -> {
                CrashReport.testNativeCrash()
                result.success(null)
            }
            "setUserId" -> {
                // The call's whole argument, not a map entry, is taken as the user id.
                CrashReport.setUserId(call.arguments())
                result.success(null)
            }
            "setUserData" -> {
                // Each map entry becomes one putUserData pair, so a map of three entries makes
                // three calls; a null argument skips the loop but still reports success.
                call.arguments<Map<String, String>>()?.let {
                    for ((key, value) in it) {
                        CrashReport.putUserData(mContext, key, value)
                    }
                }
                result.success(null)
            }
            "setAppChannel" -> {
                call.arguments<String>()?.let {
                    // A null or empty channel string is ignored silently, and the caller still
                    // gets success.
                    if (it.isNotEmpty()) {
                        CrashReport.setAppChannel(mContext, it)
                    }
                }
                result.success(null)
            }
            "reportException" -> {
                val stackTrace: String? = call.argument("stackTrace")
                val name: String? = call.argument("name")
                val reason: String? = call.argument("reason")
                // Name, reason and stack trace are forwarded as sent, each possibly null.
                CrashReport.postException(8, name, reason, stackTrace, null)
                result.success(null)
            }
            else -> {
                // Unknown names are answered with notImplemented, which the Dart side sees as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * The activity callbacks do nothing, so binding keeps the value set in onAttachedToActivity.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }
}
