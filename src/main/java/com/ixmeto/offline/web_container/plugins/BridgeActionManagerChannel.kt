/*
 * Connects Flutter code to the H5 pages in the web container over a method channel. Flutter
 * registers method names in MethodInterceptor.filterActionMap. When one of those names is
 * intercepted, its info is forwarded to Flutter on the main thread. If Flutter's reply carries
 * status "ResultStatus.success", its result is turned into JSON and handed to invokeCallback for
 * the page. A second path installs a WebPageFragment.FlutterChannelHandler: its maps go to Flutter
 * as "customBridgeCallback", and the string Flutter returns is run as JS in the top
 * NativeWebViewActivity. The handler is set in init and cleared by detach.
 */
package com.ixmeto.offline.web_container.plugins

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.Gson
import com.braranor.web_container.core.MethodInterceptor
import com.braranor.web_container.core.WebPageFragment

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import com.braranor.web_container.page.NativeWebViewActivity

/** web 桥接平台层
 *  处理js调用 @see MethodInterceptor
 *  处理注册操作 @see WebPageFragment FlutterChannelHandler
 * */
class BridgeActionManagerChannel(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    /**
     * The Flutter side must open a channel with this exact name, the same string as pluginTag, or
     * no calls will arrive.
     */
    var channel = MethodChannel(messenger, "xs.flutter.plugin/web_container_bridge")

    companion object {
        const val pluginTag = "xs.flutter.plugin/web_container_bridge"
        const val tag = "WebContainerPlugin"
    }

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * After this, Flutter calls no longer reach onMethodCall, but lambdas already placed in
     * filterActionMap stay there and keep using this channel.
     */
    fun detach() {
        channel.setMethodCallHandler(null)
    }

    /**
     * Dispatches on the method name; any unknown name is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "transmit_register_name" -> {
                /** 注册flutter端拦截方法名 */
                val methodName = (call.arguments as String?) ?: return

                // The map is keyed by name, so registering the same name again replaces the
                // earlier lambda; the captured methodName makes Flutter receive the call under the
                // name it registered.
                MethodInterceptor.filterActionMap[methodName] = { info, invokeCallback ->
                    /** 返回结果集跳转flutter侧进行处理 */
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        // Posting to the main looper puts invokeMethod on the main thread, which
                        // Flutter method channels require.
                        channel.invokeMethod(methodName, info, object: MethodChannel.Result {
                            override fun notImplemented() {
                                Log.d("WebContainerPlugin", "拦截方法未实现")
                            }

                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                                Log.d("WebContainerPlugin", "拦截方法执行报错 $errorMessage")
                            }

                            override fun success(response: Any?) {
                                Log.d("WebContainerPlugin", "拦截方法执行成功 $response, 现在准备执行回调告知H5")
                                // For example, the string
                                // {"status":"ResultStatus.success","result":{"a":"1"}} is parsed,
                                // model.result becomes {a=1}, and invokeCallback receives
                                // {"a":"1"}.
                                if(response is String) {
                                    // 1. response是json字符串转为model
                                    val model = Gson().fromJson(response, ResultModel::class.java)
                                    // Any other status only logs, so the page's callback is never
                                    // invoked and it gets no reply.
                                    if(model.status == "ResultStatus.success") {
                                        // 2. 判断返回是否成功的，若是，则进入下一步
                                        Log.d("WebContainerPlugin", "ResultStatus.success 可以执行回调函数")
                                        val resStr = GsonUtils.toJson(model.result)
                                        /** 给h5返回结果 */
                                        invokeCallback(resStr)
                                    } else {
                                        Log.d("WebContainerPlugin", "ResultStatus.failed")
                                    }

                                } else if (response is HashMap<*, *>) {
                                    val status = response["status"] as String
                                    // Unlike the string path, which ResultModel limits to string
                                    // pairs, this result may be any value and is serialized as it
                                    // is.
                                    val result = response["result"]
                                    if(status == "ResultStatus.success") {
                                        Log.d("WebContainerPlugin", "ResultStatus.success 可以执行回调函数")
                                        val resStr = GsonUtils.toJson(result)
                                        /** 给h5返回结果 */
                                        invokeCallback(resStr)
                                    } else {
                                        Log.d("WebContainerPlugin", "ResultStatus.failed")
                                    }
                                } else {
                                    // Null or any other reply type is logged and dropped.
                                    Log.d("WebContainerPlugin", "返回值不是json字符串，不予处理")
                                }


                            }
                        })
                    }

                }

                // This reply only confirms the registration and is sent before any interception
                // happens.
                result.success("注册拦截完成")
            }

            "transmitDeleteName" -> {
                /** 删除flutter端拦截方法名 */
                val filterName = (call.arguments as String?) ?: return
                // Stops future interception of this name; removing an absent name changes nothing.
                MethodInterceptor.filterActionMap.remove(filterName)
            }

            "customBridgeRegister" -> {
                // A null argument returns without sending anything back to Flutter.
                val handlerName = (call.arguments as String?) ?: return
                // Only one handler is held, so each registration replaces the previous one.
                WebPageFragment.flutterChannelHandler = (
                    WebPageFragment.FlutterChannelHandler(handlerName) { map ->
                        /** 返回结果集跳转flutter侧进行处理 */
                        channel.invokeMethod("customBridgeCallback", map, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.d(
                                    "customBridgeCallback",
                                    "回调成功：需要执行的js代码是：$result"
                                )
                                // The reply is expected to be a string of JS code to run in the
                                // page.
                                val data = result as String
                                /** 给h5返回结果 */
                                val topActivity = ActivityUtils.getTopActivity()
                                // The JS runs only when the top activity is a
                                // NativeWebViewActivity; otherwise it is dropped.
                                if(topActivity is NativeWebViewActivity) {
                                    topActivity.webPageFragment.webView.javaCallJs(data)
                                }
                            }

                            // Failures are only logged, and the page receives nothing.
                            override fun error(
                                errorCode: String?,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.d(
                                    "customBridgeCallback",
                                    "error:$errorCode, ||errorMessage: $errorMessage||errorDetails $errorDetails"
                                )
                            }

                            override fun notImplemented() {
                                Log.d("customBridgeCallback", "notImplemented")
                            }
                        })
                    })
            }


            else -> {
                //不实现的方法
                result.notImplemented()
            }
        }
    }
}
