package com.braranor.web_container.inters

/**
 * 网页与客户端的桥接协议
 */
interface BridgeAction {
    /**
     * 客户端调用网页 callJsHandler
     */
    fun javaCallJs(methodName: String, args: Map<String, Any?>)

    /**
     * 网页通过 XSBridge.postMessage 调用客户端
     */
    fun jsCallJava(json: String?)
}
