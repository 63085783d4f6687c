/*
 * Wraps an X5 request so code written against the platform WebResourceRequest interface can read
 * it; each getter delegates straight to the wrapped object.
 */
package com.braranor.web_container.core

import android.net.Uri
import com.tencent.smtt.export.external.interfaces.WebResourceRequest

/**
 * X5 的 WebResourceRequest 转为系统的 android.webkit.WebResourceRequest
 */
class WebResourceRequestAdapter private constructor(private val x5Request: WebResourceRequest) :
    android.webkit.WebResourceRequest {

    companion object {
        @JvmStatic
        fun adapter(x5Request: WebResourceRequest): android.webkit.WebResourceRequest = WebResourceRequestAdapter(x5Request)
    }

    override fun getUrl(): Uri = x5Request.url

    override fun isForMainFrame(): Boolean = x5Request.isForMainFrame

    override fun isRedirect(): Boolean = x5Request.isRedirect

    override fun hasGesture(): Boolean = x5Request.hasGesture()

    override fun getMethod(): String = x5Request.method

    override fun getRequestHeaders(): Map<String, String> = x5Request.requestHeaders
}
