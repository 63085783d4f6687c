/*
 * Hands out one shared OkHttpClient with 60-second connect, read and write timeouts, built lazily
 * on the first client() call and reused through the lazily created INSTANCE.
 */
package com.ixmeto.flutter.hotfix.utils

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class OkHttpProvider private constructor() {

    companion object{
        val INSTANCE by lazy {
            OkHttpProvider()
        }
    }

    private val okhttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
        }.run {
            // If both build attempts throw, the exception leaves the lazy initializer, so a later
            // client() call tries again.
            try {
                build()
            } catch (e: Exception) {
                build()
            }
        }
    }

    fun client(): OkHttpClient{
        return  okhttpClient
    }
}
