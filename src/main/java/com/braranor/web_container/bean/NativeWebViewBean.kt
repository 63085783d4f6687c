/*
 * Launch parameters for the native web container; parse returns null instead of throwing on
 * malformed JSON, and url, statueBarDark and disablePopGesture are read-only aliases of targetUrl,
 * isLightMode and disableGesture.
 */
package com.braranor.web_container.bean

import com.blankj.utilcode.util.GsonUtils
import com.braranor.web_container.core.WebPageStyle

/**
 * 原生网页容器的跳转参数
 */
class NativeWebViewBean(
    val msg: String,
    val targetUrl: String,
    val style: Int = WebPageStyle.FULL_SCREEN.value,
    val htmlContent: String = "",
    val isLightMode: Boolean = true,
    val disableGesture: Boolean = false
) {
    val url: String get() = targetUrl

    val statueBarDark: Boolean get() = isLightMode

    val disablePopGesture: Boolean get() = disableGesture

    companion object {
        fun parse(json: String): NativeWebViewBean? {
            return try {
                GsonUtils.fromJson(json, NativeWebViewBean::class.java)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
