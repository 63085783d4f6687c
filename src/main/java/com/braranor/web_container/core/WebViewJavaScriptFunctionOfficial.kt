/*
 * @JavascriptInterface exposes postMessage to page script; subclasses decide how the JSON string
 * is handled.
 */
package com.braranor.web_container.core

import android.webkit.JavascriptInterface

/**
 * 注入网页的标准桥对象，网页通过 window.XSBridge.postMessage(json) 调用
 */
abstract class WebViewJavaScriptFunctionOfficial {
    @JavascriptInterface
    abstract fun postMessage(json: String)
}
