/*
 * Defines two link handlers that JumpLinkHelper picks by URL scheme. Web links (http, https, file)
 * either load in the current WebView or open a native web view page. Flutter links open a Flutter
 * page through PageRouter, passing along their query parameters. Each handler keeps its own
 * last-open timestamp in this singleton and refuses a second jump within 1000 ms by returning
 * false. The two timers are independent, so a web jump never delays a Flutter jump.
 */
package com.ixmeto.offline.web_container.common

import android.net.Uri
import com.blankj.utilcode.util.LogUtils
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.commu.JumpLinkHelper
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.inters.JsCallJavaActions
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter

/**
 * 页面跳转逻辑
 *
 */
object JumpType {
    // 上次跳转原生界面的时间
    private var lastOpenNativeTime = 0L;

    // 上次跳转flutter界面的时间
    private var lastOpenFlutterTime = 0L;
    val OPEN_NEW_WEB_PAGE = object : JumpLinkHelper.JumpTypeListener {

        override fun isForType(scheme: String, authority: String): Boolean {
            // The match is exact and case-sensitive, so "HTTPS" is not handled here; authority is
            // ignored.
            return scheme.equals("http") || scheme.equals("https") || scheme.equals("file");
        }

        override fun onJump(
            ctx: WebPageFragment,
            url: String,
            authority: String,
            path: String,
            action: JsCallJavaActions,
            isEchoPage:Boolean
        ): Boolean {
            val nowTime = System.currentTimeMillis();
            // Throttle example: last jump at 5000 ms and now 5800 gives 800, which is not greater
            // than 1000, so the jump is refused; at 6001 it passes. A gap of exactly 1000 is also
            // refused.
            return if (nowTime - lastOpenNativeTime > 1000) {
                // The timestamp is set only on accepted jumps, so refused attempts do not extend
                // the wait.
                lastOpenNativeTime = nowTime;
                // If isEchoPage is false the URL loads in the fragment's own WebView; otherwise a
                // new native page opens it with NAVIGATION style.
                if (!isEchoPage) {
                    ctx.webView.loadUrl(url)
                } else {
                    //打开原生自容器
                    PageRouter.openPageByUrl(
                        "sample://nativePage",
                        PageRouter.generateParamMap(
                            NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                            NativeWebViewBean(
                                msg = "來自JS的跳轉請求",
                                targetUrl = url,
                                style = WebPageStyle.NAVIGATION.value
                            )
                        )
                    );
                }
                // Reports the jump as handled without checking whether openPageByUrl succeeded.
                true;
            } else {
                LogUtils.dTag("JumpType","发现短时间内多重启动逻辑");
                false;
            }
        }

        override fun getName(): String {
            return "OPEN_NEW_WEB_PAGE"
        }

    }

    val JUMP_FLUTTER = object : JumpLinkHelper.JumpTypeListener {

        override fun isForType(scheme: String, authority: String): Boolean {
            // Only the exact scheme "flutter" matches.
            return scheme.equals("flutter");
        }

        override fun onJump(
            ctx: WebPageFragment,
            url: String,
            authority: String,
            path: String,
            action: JsCallJavaActions,
            isEchoPage: Boolean
        ): Boolean {
            //目标页面地址，不含参数信息
            val targetPage = authority + path;
            LogUtils.dTag("JumpTypeFlutter", "targetPage:" + targetPage);
            var paramMap = mutableMapOf<String, String>();
            val uri = Uri.parse(url);
            (uri.queryParameterNames ?: HashSet<String>()).forEach {
                //拉取参数
                val key = it ?: ""
                // A missing value becomes an empty string. For a repeated key the first value is
                // kept, because the name set holds each key once and getQueryParameter returns the
                // first match.
                val value = uri.getQueryParameter(key) ?: "";
                LogUtils.dTag("JumpTypeFlutter", "读取到参数:" + key + " -> " + value);
                paramMap[key] = value;
            }
            val nowTime = System.currentTimeMillis();
                //限制短时间内重复启动的逻辑
            return if (nowTime - lastOpenFlutterTime > 1000) {
                lastOpenFlutterTime = nowTime;
                // The result of openPageByUrl is returned as is, so a failed open reports false
                // even though the timestamp was already updated.
                PageRouter.openPageByUrl(
                    targetPage,
                    paramMap
                )
            } else {
                // Refused jumps only log and leave lastOpenFlutterTime unchanged.
                LogUtils.dTag("JumpType","发现短时间内多重启动逻辑");
                false;
            }
        }

        override fun getName(): String {
            return "JUMP_FLUTTER"
        }

    }
}
