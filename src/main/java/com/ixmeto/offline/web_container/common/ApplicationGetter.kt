/*
 * Gets the running Application without a Context: it calls ActivityThread's static
 * currentApplication through reflection and casts the result on every read.
 */
package com.ixmeto.offline.web_container.common

import android.annotation.SuppressLint
import android.app.Application

/**
 * 通过反射 ActivityThread.currentApplication() 拿到当前 Application
 */
object ApplicationGetter {
    val applicationByReflection: Application
        @SuppressLint("PrivateApi")
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
