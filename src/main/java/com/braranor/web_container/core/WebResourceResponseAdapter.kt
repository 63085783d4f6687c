/*
 * Builds a new X5 response from the platform response's MIME type, encoding, status, reason
 * phrase, headers and body stream, passing each value over unchanged.
 */
package com.braranor.web_container.core

import com.tencent.smtt.export.external.interfaces.WebResourceResponse

/**
 * 系统的 android.webkit.WebResourceResponse 转为 X5 的 WebResourceResponse，null 仍为 null
 */
object WebResourceResponseAdapter {
    @JvmStatic
    fun adapter(response: android.webkit.WebResourceResponse?): WebResourceResponse? {
        response ?: return null
        return WebResourceResponse(
            response.mimeType,
            response.encoding,
            response.statusCode,
            response.reasonPhrase,
            response.responseHeaders,
            response.data
        )
    }
}
