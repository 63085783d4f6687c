/*
 * Process-wide thread-safe registry keyed by method name; ConcurrentHashMap rejects null keys and
 * values.
 */
package com.braranor.web_container.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Flutter 注册的网页方法拦截表：方法名 -> (参数, 回调网页的结果) -> Unit
 */
object MethodInterceptor {
    val filterActionMap: MutableMap<String, (Map<String, Any?>, (String) -> Unit) -> Unit> = ConcurrentHashMap()
}
