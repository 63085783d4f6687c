/*
 * Sets up app-wide services: a Flutter method channel with one action, download timeouts, the
 * FlutterBoost engine with a native-page router, the function PageRouter uses to open Flutter
 * pages, and the X5 web core. Each public init method takes the application from
 * ApplicationGetter.applicationByReflection, and in this code none of them calls another. The one
 * ordering rule is that the method channel handler is set up only from the engine's
 * onEngineCreated callback, so it exists only after FlutterBoost has started an engine.
 */
package com.ixmeto.offline.web_container.common

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.ActivityUtils
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.Utils
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.idlefish.flutterboost.interfaces.INativeRouter
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection
import com.talderex.lib_offline_res_match.context.ContextDep
import com.tencent.smtt.sdk.QbSdk
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.commu.FlutterMethodHandler
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.braranor.web_container.router.TextPlatformViewFactory
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.StandardMessageCodec

/**
 * 你可以把其他初始化方法都放到这里
 *
 */
object Initializer {

    /**
     * 初始化方法调用handler，用于flutter像JS一样进行方法调用
     */
    private fun initFlutterHandler() {
        // Called only from onEngineCreated, so the channel is set up after the FlutterBoost engine
        // exists.
        FlutterMethodHandler.initHandler(
            ContextDep.context(),
            "xs.flutter.io/duplex_communication"
        )

        // The action ignores paramMap and always answers success with the literal string "map".
        FlutterMethodHandler.registerAction("函数名") { paramMap, result ->
            //Flutter调用Java方法的时候，这里对应的函数就会被执行，不要做耗时操作，同js回调一个道理
            result.success("map")
        }
    }

    /**
     * 初始化文件下载器
     */
    fun initDownloader() {
        // The returned builder collects settings that only take effect at commit() below.
        val builder = FileDownloader.setupOnApplicationOnCreate(ApplicationGetter.applicationByReflection)
        val downloadConfigBuilder = FileDownloadUrlConnection.Configuration()
        // 两项超时时间均设为15秒
        downloadConfigBuilder.connectTimeout(15 * 1000)
        downloadConfigBuilder.readTimeout(15 * 1000)
        // Every download connection is created through this creator, so each one uses the 15000 ms
        // timeouts set above.
        builder.connectionCreator(FileDownloadUrlConnection.Creator(downloadConfigBuilder))
        builder.commit()
    }

    /**
     * 初始化flutter
     */
    fun initFlutterBoost() {
        // FlutterBoost calls this when Flutter asks to open a native page: name and params are
        // assembled into a URL and passed to PageRouter first.
        val listener =
            INativeRouter { _, name, params, _, _ ->
                val url = Utils.assembleUrl(name, params)
                // When openPageByUrl returns false, the same URL is shown in a native web view
                // page with a fixed message.
                if (PageRouter.openPageByUrl(url, params)) {

                } else {
                    //失败的话，改用原生WebView页面打开
                    PageRouter.openPageByUrl(
                        "sample://nativePage",
                        PageRouter.generateParamMap(
                            NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                            NativeWebViewBean("来自Flutter的独立页面跳转", url)
                        )
                    )
                }
            }

        // Only onEngineCreated does work; the other three callbacks are empty.
        val lifecycleListener: FlutterBoost.BoostLifecycleListener = object : FlutterBoost.BoostLifecycleListener {
            override fun beforeCreateEngine() {
            }

            override fun onEngineCreated() {
                //初始化方法调用Handler
                Log.d("EngineTag", "onEngineCreated")
                initFlutterHandler()
                // Flutter widgets that request the view type "plugins.test/view" get views from
                // TextPlatformViewFactory, which decodes creation arguments with
                // StandardMessageCodec.
                FlutterBoost.instance().engine().platformViewsController.registry
                    .registerViewFactory(
                        "plugins.test/view",
                        TextPlatformViewFactory(StandardMessageCodec.INSTANCE)
                    )
            }

            override fun onPluginsRegistered() {
            }

            override fun onEngineDestroy() {
            }
        }
        // 按需自定义配置
        val builder = FlutterBoost.ConfigBuilder(ApplicationGetter.applicationByReflection, listener)
        builder.isDebug(false)
        // The engine starts when any activity is created, not at init.
        builder.whenEngineStart(FlutterBoost.ConfigBuilder.ANY_ACTIVITY_CREATED)
        builder.renderMode(FlutterView.RenderMode.texture)
        builder.lifecycleListener(lifecycleListener)
        // The lifecycle listener above fires during the engine creation that follows this init.
        FlutterBoost.instance().init(builder.build())
    }
    /**
     * 初始化flutter跳转
     */
    fun initFlutterFunc() {
        // Each call starts a BoostFlutterActivity on a new engine with the given url and params.
        PageRouter.initFlutterFunc { url, context, requestCode, params ->
            val intentBuilder: BoostFlutterActivity.NewEngineIntentBuilder =
                BoostFlutterActivity.withNewEngine()
            intentBuilder.url(url)
            intentBuilder.params(params)
            // 不透明背景
            intentBuilder.backgroundMode(BoostFlutterActivity.BackgroundMode.opaque)
            val intent: Intent = intentBuilder.build(context)
            // An Activity context can return a result for requestCode. Otherwise the current top
            // activity launches it, and only when there is none is a new task started from the
            // plain context, where no result comes back.
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                if (ActivityUtils.getTopActivity() == null) {
                    // Assignment replaces any flags already on the intent rather than adding to
                    // them.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } else {
                    ActivityUtils.getTopActivity().startActivityForResult(intent, requestCode)
                }
            }
            // The lambda returns true on every path once startActivity has been called.
            true
        }
    }

    /**
     * 初始化腾讯TbsX5
     */
    fun initQbSdk() {
        // Allows the X5 core to be downloaded over non-Wi-Fi networks.
        QbSdk.setDownloadWithoutWifi(true)
        // Both callbacks only log.
        val cb: QbSdk.PreInitCallback = object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
                Log.d("appTag", " onCoreInitFinished ")
            }

            override fun onViewInitFinished(result: Boolean) {
                Log.d("appTag", " onViewInitFinished is $result")
            }
        }
        // x5内核初始化接口
        Thread {
            // Runs on a new thread so the caller is not blocked, which means the log below usually
            // prints before these callbacks.
            QbSdk.initX5Environment(ApplicationGetter.applicationByReflection, cb)
        }.start()
        Log.d("appTag", "已经开始初始化X5")
    }
}
