package com.braranor.web_container.bean

/**
 * 网页 XSBridge.postMessage 发来的数据格式 {id,name,args}
 */
data class JsCallJavaDataFormat(val id: Int, val name: String, val args: Map<String, Any?>?)
