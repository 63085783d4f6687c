/*
 * Connects a Flutter method channel to native web-view pages: each call from Flutter reaches
 * onMethodCall, which branches on the method name to open or close NativeWebViewActivity pages,
 * return a queued URL, or register a toolbar button callback. For dynamic pages,
 * getHtmlFileContent downloads an HTML file, Jsoup selects elements from it, and each element is
 * sent back to Flutter over the same channel as "htmlReplaceAction". Flutter's reply rewrites that
 * element in the shared parsed document, and the reply for the last element opens the page with
 * the rewritten HTML. The init block binds this handler to the channel and detach unbinds it.
 */
package com.ixmeto.offline.web_container.plugins

import android.net.Uri
import android.util.Log
import com.blankj.utilcode.util.ActivityUtils
import com.talderex.lib_offline_res_match.util.Https
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.delegate.JsCallJavaDelegate
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Attributes
import java.io.IOException

class WebContainerRouterChannel(messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Used as the log tag by most log calls in this class, though a few use their own literal
         * tags.
         */
        const val tag = "WebContainerRouter"
        /**
         * Channel name that the Flutter side must use to reach this handler.
         */
        const val pluginTag = "xs.flutter.plugin/web_container_page_router"
    }


    /**
     * One channel serves both directions: it receives calls from Flutter and invokes the Flutter
     * methods htmlReplaceAction and registerNavigationCustomBtnEventCallback.
     */
    val channel = MethodChannel(messenger, pluginTag)

    init {
        channel.setMethodCallHandler(this)
    }

    fun detach() {
        channel.setMethodCallHandler(null)
    }

    /**
     * 获取网络上文件资源内容
     * listener 监听返回回调
     */
    private fun getHtmlFileContent(url: String, listener: (htmlString: String) -> Unit) {
        // The request completes through the callback rather than by return. On failure the error
        // is only logged and listener is never called, so an openDynamicPage request whose
        // download fails opens no page.
        Https(url).get(object : Https.ResponseCallback<String> {
            override fun onFailure(request: Request, e: IOException) {
                Log.d(tag, "网络上获取文件内容失败$e")
            }

            override fun onSuccess(
                request: Request,
                response: Response,
                body: String?,
                code: Int
            ) {
                // A null body is passed on as empty text, so the listener still runs and Jsoup
                // parses an empty document.
                val backBody = body ?: ""
                Log.d(tag, "网络上获取文件内容:$backBody")
                listener(backBody)
            }
        })


    }

    /**
     * Checks only the first and last characters and does not parse. && binds tighter than ||, so
     * "{\"url\":\"a\"}" and "[1]" pass, while "abc", "{x]", null and "" fail.
     */
    private fun isJsonData(json: String?): Boolean {
        return if (json.isNullOrEmpty()) {
            false
        } else {
            json.startsWith("{") && json.endsWith("}") || json.startsWith("[") && json.endsWith("]")
        }
    }

    /**
     * Only getToOpenUrl and unknown methods answer result; the other branches act without
     * replying.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        val method = call.method
        when (method) {

            "closeAllPage" -> {
                //关闭所有页面
                for (activity in ActivityUtils.getActivityList()) {
                    // Other activity types in the stack are left open.
                    if (activity is NativeWebViewActivity) {
                        activity.finish()
                    }
                }
            }

            "openPage" -> {

                // Unchecked cast: the arguments must arrive as a map. "style" is cast to a
                // non-null Int, so a call without it throws, while the other keys fall back to
                // defaults.
                val arguments = call.arguments as Map<String, Any>

                val url = arguments["url"] as String? ?: ""
                val style = arguments["style"] as Int
                // A statusBarStyle of 1, or no value, gives isLightMode = true; any other number,
                // for example 0, gives false.
                val isFullScreen = arguments["statusBarStyle"] as Int? ?: 1
                val disablePopGesture = arguments["disablePopGesture"] as Boolean? ?: false
                val animation = arguments["animation"] as Boolean? ?: true
                Log.d(
                    tag,
                    "打开页面->url=$url style=$style"
                )
                // The same route and page name are used for dynamic pages below. This is the only
                // branch that passes animation and disableGesture through.
                PageRouter.openPageByUrl(
                    "sample://nativePage",
                    PageRouter.generateParamMap(
                        NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                        NativeWebViewBean(
                            "来自Flutter的独立页面跳转",
                            url,
                            style,
                            isLightMode = (isFullScreen == 1),
                            disableGesture = disablePopGesture
                        )
                    ),
                    animation = animation
                )

            }

            "openDynamicPage" -> {
                //先通过url地址拿到文件的内容
                val arguments = call.arguments as Map<String, Any>
                val url = arguments["url"] as String? ?: ""
                val style = arguments["style"] as Int
                // Used as a Jsoup CSS selector. An empty selector throws in select inside the
                // download callback.
                val jqSelector = arguments["jqSelector"] as String? ?: ""
                val statusBarStyle = arguments["statusBarStyle"] as Int? ?: 1
                Log.d(
                    tag,
                    "url=$url style=$style jqSelector=$jqSelector"
                )

                //通过hlml网址，先将内容拿回来
                getHtmlFileContent(url) { htmlContent ->

                    val document = Jsoup.parse(htmlContent)

                    //需要替换的节点信息，需要在开始更换显示节点时，通知到flutter
                    val elements = document.select(jqSelector)
                    // With zero matches the loop never runs: nothing is sent to Flutter and no
                    // page opens.
                    Log.d(tag, "根据 jqSelector获得的元素有" + elements.size + "个")

                    // Each matched element gets its own round trip to Flutter. Only the element at
                    // the last index carries lastTag; with 3 matches, only index 2 sends
                    // delete=true and triggers the page open.
                    elements.forEachIndexed { index, element ->
                        val tagName = element.tagName() //(原本的标签类型)
                        // Takes only the first child node in serialized form. For <p>Hi
                        // <b>x</b></p> this gives "Hi ", and the bold part is dropped.
                        val text = if (element.childNodeSize() > 0) element.childNode(0).toString() else ""//原本的文字
                        val attribute = element.attributes()//原本的元素属性
                        val lastTag = index == elements.size - 1
                        Log.d(
                            tag,
                            "开始替换,原本的节点是：tagName:${tagName} ||  text:${text}  || attribute:$attribute"
                        )

                        //将节点解析成map,与flutter 来进行通信
                        val elementMap = HashMap<String, Any>()
                        //标签类型
                        elementMap.put("tagName", tagName.toString())
                        //文字内容
                        elementMap.put("text", text.toString())
                        //属性类型
                        val attributeMap = HashMap<String, String>()
                        // Copies the attributes into a plain String map so the channel codec can
                        // send them.
                        attribute.asList().forEach { property ->
                            val propertyKey = property.key
                            val propertyValue = property.value
                            attributeMap.put(propertyKey, propertyValue)
                        }
                        elementMap.put("attributes", attributeMap)


                        Log.d(
                            tag,
                            "kt->调用htmlReplaceAction"
                        )
                        // The reply arrives in the MethodChannel.Result below. Element and
                        // document are captured by that callback, so it edits the same parsed tree
                        // that is serialized at the end.
                        channel.invokeMethod(
                            "htmlReplaceAction",
                            mapOf("url" to url, "element" to elementMap, "delete" to lastTag),
                            object :
                                MethodChannel.Result {
                                override fun success(objReslut: Any?) {
                                    // Flutter must reply with a map that has String tagName,
                                    // String text and a String map of attributes. Any other shape
                                    // makes these casts throw.
                                    val result = objReslut as HashMap<String, Any>
                                    Log.d(
                                        tag,
                                        "kt->接收到来自flutter的转化规则 ${objReslut}"
                                    )


                                    val tagName = result.get("tagName") as String
                                    val text = result.get("text") as String
                                    val attribute =
                                        result.get("attributes") as HashMap<String, String?>

                                    // Attributes from Flutter are merged into the element with
                                    // addAll. A key that Flutter returns replaces the element's
                                    // own value, and attributes it leaves out stay. text()
                                    // replaces all child nodes with one text node.
                                    val skipsele = Attributes()

                                    attribute.entries.forEach {
                                        val key = it.key
                                        // A null value from Flutter is stored as an empty
                                        // attribute value.
                                        val value = it.value ?: ""
                                        skipsele.put(key, value)
                                    }

                                    //设置节点的标签类型
                                    element.tagName(tagName)
                                    //设置节点的文字和属性
                                    element.text(text).attributes().addAll(skipsele)
                                    Log.d(
                                        tag,
                                        "更换之后，整个html的内容是:${document}"
                                    )
                                    Log.d(
                                        "obtainTag",
                                        "第3步，将指定元素替换掉，替换之后的html内容是： \n ${document}"
                                    )

                                    // The whole rewritten document is serialized and passed as
                                    // htmlContent, so the page shows the edited HTML instead of
                                    // loading the URL.
                                    if (lastTag) {
                                        //到达最后，自动对接flutter页面跳转
                                        PageRouter.openPageByUrl(
                                            "sample://nativePage",
                                            PageRouter.generateParamMap(
                                                NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                                                NativeWebViewBean(
                                                    "来自Flutter的独立页面跳转",
                                                    url,
                                                    style,
                                                    htmlContent = document.toString(),
                                                    isLightMode = (statusBarStyle == 1)
                                                )
                                            )
                                        )
                                    }
                                }

                                // Errors are only logged. If this happens for the last element,
                                // the page is never opened.
                                override fun error(
                                    errorCode: String?,
                                    errorMessage: String?,
                                    errorDetails: Any?
                                ) {
                                    Log.d(
                                        tag,
                                        "kt->error ${errorCode} - errorMessage:${errorMessage} || errorDetails:${errorDetails}"
                                    )
                                }

                                // Reached when the Flutter side has no htmlReplaceAction handler.
                                // This is only logged.
                                override fun notImplemented() {
                                    Log.d(
                                        tag,
                                        "kt->notImplemented"
                                    )
                                }

                            })

                    }


                }


            }

            "closePage" -> {

                // Closes only the web-view activities whose url equals the given string exactly.
                // An absent url matches activities whose url is empty.
                val arguments = call.arguments as Map<String, Any?>

                val url = arguments["url"] as String? ?: ""
                //关闭动态图页面
                for (activity in ActivityUtils.getActivityList()) {
                    if (activity is NativeWebViewActivity && activity.url == url) {
                        activity.finish()
                    }
                }


            }

            "getToOpenUrl" -> {
                // The value is treated as JSON with a "url" field. Anything that fails isJsonData
                // gives an empty reply map.
                val pushToOpenUrl = JsCallJavaDelegate.popToOpenUrl()
                Log.d(
                    "FlutterBoost_singleton",
                    "ready to return flutter : ${pushToOpenUrl}"
                )

                val readyMap = LinkedHashMap<String, Any>()

                if (isJsonData(pushToOpenUrl)) {
                    val url = JSONObject(pushToOpenUrl).getString("url")
                    val uri = Uri.parse(url)

                    readyMap["path"] = (uri.host ?: "") + (uri.path ?: "")
                    val paramLinked = LinkedHashMap<String, String>()
                    (uri.queryParameterNames ?: HashSet<String>()).forEach {
                        paramLinked[it ?: ""] = uri.getQueryParameter(it ?: "") ?: ""
                    }

                    readyMap["paramMap"] = paramLinked
                }


                // Always answers, even with an empty map, so the Flutter call never waits.
                result.success(
                    readyMap
                )

            }

            "registerNavigationCustomBtnEvent" -> {

                // Icon and page may be null. They are sent back unchanged when the button is
                // pressed.
                val arguments = call.arguments as Map<String, String?>
                val icon = arguments["icon"]
                val page = arguments["page"]
                val callbackArg = mapOf("icon" to icon, "page" to page)

                // Only builds the callback here. Each call of it invokes Flutter with the icon and
                // page captured at registration, and Flutter's reply is only logged.
                val customBtnEventCallback = {
                    channel.invokeMethod(
                        "registerNavigationCustomBtnEventCallback",
                        callbackArg,
                        object :
                            MethodChannel.Result {
                            override fun success(o: Any?) {
                                Log.d(
                                    "webContainerChannel",
                                    "执行flutter的函数调用成功"
                                )
                            }

                            override fun error(s: String?, s1: String?, o: Any?) {
                                Log.d("webContainerChannel", "error")
                            }

                            override fun notImplemented() {
                                Log.d("webContainerChannel", "notImplemented")
                            }
                        })

                }
                // Both are single static slots, so a later registration replaces the earlier icon
                // and callback for all WebPageFragment instances.
                WebPageFragment.rightCustomImgBtnUrl = icon
                WebPageFragment.globalRightCustomImgBtnEvent = customBtnEventCallback

            }

            "registerOverrideUrlAction" -> {
                val url = call.arguments as Map<String, String?>

            }

            else -> {

                // Tells Flutter that the method name is unknown, so the Dart side gets a
                // MissingPluginException.
                result.notImplemented()
            }

        }

    }


}
