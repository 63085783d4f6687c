/*
 * A Flutter plugin that, on engine attach, opens the web_container method channel with itself as
 * handler and creates three more channel objects on the same messenger. On detach it clears the
 * handler and detaches those three. onMethodCall dispatches by method name: it runs startup
 * initialization, forwards events to LiveDataBus channels, reads or refreshes offline package
 * state through ResUpdateController, runs raw script in the top web activity, and toggles a log
 * floating window. The state of that window is saved under KEY_SHOW_LOG_FLOAT.
 */
package com.ixmeto.offline.web_container

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.multidex.MultiDex
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ActivityUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.controller.StartUpEventController
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.router.FlutterPageRegister
import com.ixmeto.FloatingServiceUtil
import com.ixmeto.offline.web_container.common.Initializer
import com.ixmeto.offline.web_container.plugins.BridgeActionManagerChannel
import com.ixmeto.offline.web_container.plugins.WebContainerConfigChannel
import com.ixmeto.offline.web_container.plugins.WebContainerRouterChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WebContainerPlugin: FlutterPlugin, MethodCallHandler {

  companion object{

    const val tag = "WebContainerPlugin"

    const val KEY_SHOW_LOG_FLOAT = "show_log_float"

    /**
     * A static entry point that needs no plugin instance; it runs the function setup before the
     * FlutterBoost setup.
     */
    fun initFlutterBoost() {
      Initializer.initFlutterFunc()
      Initializer.initFlutterBoost()
    }

  }
  private lateinit var webContainerChannel : MethodChannel

  private lateinit var webContainerConfigChannel:WebContainerConfigChannel
  private lateinit var bridgeActionManagerChannel:BridgeActionManagerChannel
  private lateinit var webContainerRouterChannel:WebContainerRouterChannel

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val messenger = binding.binaryMessenger
    initChannel(messenger)


    /**
     * Flutter侧配置
     */
    webContainerConfigChannel = WebContainerConfigChannel(messenger)
    /**
     * js桥协议管理器
     */
    bridgeActionManagerChannel = BridgeActionManagerChannel(messenger)
    //路由
    webContainerRouterChannel = WebContainerRouterChannel(messenger)
  }

  private fun detach(){
    webContainerChannel.setMethodCallHandler(null)
  }
  private fun initChannel(binaryMessenger: BinaryMessenger){
    // Flutter method channels pair by name, so the Dart side must use this same name.
    webContainerChannel = MethodChannel(binaryMessenger, "xs.flutter.plugin/web_container")
    webContainerChannel.setMethodCallHandler(this)
  }

  /**
   * Reached from the startFlutterBoost call, which replies as soon as these calls return; the
   * StartUpEventController callback only writes a log line.
   */
  private fun initOther(){
    Initializer.initDownloader()
    Initializer.initQbSdk()
    MultiDex.install(ContextDep.context())
    StartUpEventController.init {
      Log.d("OfflinePackageUtilTag", "======================\u542f\u52a8\u65f6\u521d\u59cb\u5316\u5b8c\u6bd5")
    }
  }
  /**
   * Assumes onAttachedToEngine has already run, because the lateinit channels are assigned only
   * there.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    detach()
    webContainerConfigChannel.detach()
    bridgeActionManagerChannel.detach()
    webContainerRouterChannel.detach()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "startFlutterBoost" -> {
        Log.d(tag, "\u542f\u52a8 FlutterBoost")
        initOther()
        result.success("FlutterBoost\u521d\u59cb\u5316\u5b8c\u6bd5")
      }

      "registerPageBuilders" -> {//注册供flutter跳转的路由widget
        // Expects a map of strings; if the key entry is missing, an empty string is registered.
        val map = call.arguments as Map<String, String>
        Log.d(tag, "注册可供跳转的flutter widget === " + map["key"])
        FlutterPageRegister.reg(map["key"] ?: "")
      }

      "invokeJsMethod" -> {//flutter 调用 js
        Log.d(tag, "flutter调用js方法" )
        // method may be null, but args must be present as a map or the cast throws.
        val arguments  = call.arguments as Map<String,Any?>
        val method = arguments["method"]
        val args = arguments["args"] as Map<String,Any?>
        // Sends the pair as a map with the keys method and args to whatever observes
        // on_flutter_called_js.
        LiveDataBus.get().getAliveOwnerChannel<Any>("on_flutter_called_js").postValue(mapOf("method" to method,"args"  to args))
      }

      "checkLocalPackages" -> {//检查本地离线包是否可用
        result.success(ResUpdateController.showOfflinePackageBean())
      }

      "checkRemoteWebResPackage" -> {
        Log.d(tag, "开始执行离线包更新")
        // The reply is sent only from this callback, after the temporary HTML files have been
        // created.
        ResUpdateController.requestNetRes { _, _ ->
          Log.d(tag, "更新完毕现在执行回调")
          StartUpEventController.createTempHtmlFiles()
          try {
            // Posting to the main looper makes result.success run on the main thread, whatever
            // thread invokes the callback.
            val handler = Handler(Looper.getMainLooper())
            handler.post { result.success("更新完毕,逐个注册") }
          } catch (e: Exception) {
            Log.d(tag, "执行回调出现错误: $e")
          }
        }
      }
      "noticeSplashJump" -> {//通知开始跳转
        // Posts null as a plain signal, so observers react to the event and not to its value.
        LiveDataBus.get().getDefaultChannel<Any?>("noticeSplashJump").postValue(null)
      }
      //调用js方法
      "evaluateRawJavaScript" -> {
        val jsMethod  = call.arguments as String
        val activity = ActivityUtils.getTopActivity()
        // The script runs only when the top activity is a NativeWebViewActivity; otherwise it is dropped.
        if (activity is NativeWebViewActivity) {
          activity.webPageFragment.webView.javaCallJs(jsMethod)
        }
      }

      "openNiceLog" -> {//启动log悬浮窗
        // The flag is saved only when the service starts. On failure the reply is a message
        // string, so Dart gets null for success and text for failure.
        if (FloatingServiceUtil.startFloatingButtonService()) {
          SPUtils.getInstance().put(KEY_SHOW_LOG_FLOAT, true)
          result.success(null)
        } else {
          result.success("启动悬浮窗失败,请检查权限是否赋予 ")
        }
      }
      "closeNiceLog" -> {//关闭log悬浮窗
        // Mirrors openNiceLog and stores false only after the service has stopped.
        if (FloatingServiceUtil.stopService()) {
          SPUtils.getInstance().put(KEY_SHOW_LOG_FLOAT, false)
          result.success(null)
        } else {
          result.success("关闭悬浮窗失败")
        }
      }
      else -> result.notImplemented()
    }
  }

}
