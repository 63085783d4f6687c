package com.braranor.web_container.bean

/**
 * 客户端调用网页 callJsHandler 的数据格式，与网页发来的 {id,name,args} 对应
 */
data class JavaCallJsDataFormat(val name: String, val args: Map<String, Any?>)
