package com.braranor.web_container.util

import android.content.Context
import e.k.a.f_2

object VideoProxyHandler {
    private fun newProxy(context: Context) = f_2(context.applicationContext)
    private var proxy: f_2? = null

    fun getProxy(context: Context): f_2 {
        // Created on the first call and reused. The first caller's application context serves all
        // later calls.
        if (proxy == null) proxy = newProxy(context)
        return proxy ?: throw NullPointerException()
    }
}
