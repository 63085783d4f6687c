/*
 * Lets Flutter configure the offline resource package and the web container. setApiEnv stores env
 * under "BaseUrl", adds two jump types, picks an update host for that env, and gives suppliers to
 * OfflineUpdateHttpUtil, OfflinePkgSaveSpUtil and ResUpdateController. forceSetApiHost passes a
 * new host supplier to the same OfflineUpdateHttpUtil.init, so it only takes effect if it is
 * called after setApiEnv. injectJavascript hands HtmlFileRebuildUtil a script to run in offline
 * pages, plus a rule for replacing a script node. checkIfResNeedCache asks Flutter whether a URL
 * should be cached.
 */
package com.ixmeto.offline.web_container.plugins

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.braranor.web_container.commu.JumpLinkHelper
import com.ixmeto.offline.web_container.common.JumpType

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** 用于配置webContainer*/
class WebContainerConfigChannel(messenger: BinaryMessenger): MethodChannel.MethodCallHandler {
    var channel = MethodChannel(messenger, WebContainerConfigChannel.pluginTag)

    companion object {
        const val pluginTag = "xs.flutter.plugin/web_container_config"
        const val tag = "WebContainerConfig"
    }

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * Sends the url in a map under "webResourceCacheRule" from the main thread. The callback runs
     * only on success and needs a Boolean reply; on error or notImplemented it is never called.
     */
    private fun checkIfResNeedCache(url: String, callback: (Boolean) -> Unit) {
        val es = Handler(Looper.getMainLooper())
        es.post {
            channel.invokeMethod("webResourceCacheRule", mapOf("url" to url), object: MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d("webResourceCacheRuleTag", "result - >${result}")
                    callback(result as Boolean)
                }

                override fun error(
                    errorCode: String?,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    Log.d("webResourceCacheRuleTag", "error $errorCode $errorMessage $errorDetails")
                }

                override fun notImplemented() {
                    Log.d("webResourceCacheRuleTag", "notImplemented")
                }
            })
        }

    }

    fun detach() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "setApiEnv" -> {
                // env must be an Int.
                val info = call.arguments as Map<String, Any?>
                val envInt = info["env"] as Int
                // A missing appId becomes "", which makes the package-name supplier fall back to
                // the app's own package name.
                val appId = info["appId"] as String? ?: ""

                Log.d(tag, "setEnvironment->$envInt")

                // 设置环境 0 是 测试 , 1 是 预发布 , 其他都是正式
                SPUtils.getInstance("BaseUrl").put("env", envInt)

                // If getInstance returns null, neither jump type is added.
                JumpLinkHelper.getInstance()?.addJumpType(JumpType.OPEN_NEW_WEB_PAGE)
                JumpLinkHelper.getInstance()?.addJumpType(JumpType.JUMP_FLUTTER)



                // This host is kept for every env other than 0 and 1.
                var updateUrlHost = "http://res.example"
                when(envInt) {
                    0 -> {
                        updateUrlHost = "http://172.16.8.180:3008"
                    }

                    1 -> {
                        updateUrlHost = "http://res-pre.example"
                    }
                }

                // The lambda returns the host chosen during this call, not one read later.
                OfflineUpdateHttpUtil.init {
                    updateUrlHost
                }

                // The env number is passed on as its string form, for example 1 becomes "1".
                OfflinePkgSaveSpUtil.init {
                    envInt.toString()
                }

                /** 对离线包更新进行初始化 */
                ResUpdateController.initAppPackageNameFunc {
                    // TextUtils.isEmpty treats both null and "" as empty; the check runs each time
                    // the supplier is called.
                    if(TextUtils.isEmpty(appId)) {
                        AppUtils.getAppPackageName()
                    } else {
                        appId
                    }
                }
            }
            "forceSetApiHost" -> {
                // A missing host is passed on as an empty string.
                val info = call.arguments as Map<String, String>
                val host = info["host"] ?: ""

                Log.d(tag, "forceSetOfflinePkgUpdateApiHost->$host")

                OfflineUpdateHttpUtil.init {
                    host
                }
            }
            "registerWebResourceCacheRule" -> {
            }
            "injectJavascript" -> {
                // Each missing key becomes an empty string.
                val info = call.arguments as Map<String, String>
                val jsCode = info["jsCode"] ?: ""
                val replacedScriptTag = info["replacedScriptTag"] ?: ""
                val replaceContent = info["replaceContent"] ?: ""


                Log.d(tag, "injectJavascriptOnPageStart->$jsCode")
                /** 给 HtmlFileRebuildUtil 注入js代码，让 js代码得在离线包里面执行*/
                HtmlFileRebuildUtil.init { jsCode }

                // Sets the script tag to replace and its replacement content, separately from the
                // injected JS.
                HtmlFileRebuildUtil.initReplacedNodeConfig(replacedScriptTag, replaceContent)
            }
            else -> {
                //不实现的方法
                result.notImplemented()
            }
        }
    }
}
