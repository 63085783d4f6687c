/*
 * Keeps one lazily created HttpProxyCacheServer built from the first caller's application context.
 * Later calls ignore their context and return that same instance.
 */
package com.braranor.web_container.util

import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer

object VideoProxyHandler {
    private fun newProxy(context: Context) = HttpProxyCacheServer(context.applicationContext)
    private var proxy: HttpProxyCacheServer? = null

    fun getProxy(context: Context): HttpProxyCacheServer {
        if (proxy == null) proxy = newProxy(context)
        return proxy ?: throw NullPointerException()
    }
}
