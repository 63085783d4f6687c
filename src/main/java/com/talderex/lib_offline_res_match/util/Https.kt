package com.talderex.lib_offline_res_match.util

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** An asynchronous GET of url; the callback runs on OkHttp's worker thread. */
class Https(private val url: String) {

    interface ResponseCallback<T> {
        fun onFailure(request: Request, e: IOException)

        /** Any HTTP status ends here; code is the status. */
        fun onSuccess(request: Request, response: Response, body: T?, code: Int)
    }

    fun get(callback: ResponseCallback<String>) {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailure(request, e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    callback.onSuccess(request, it, it.body()?.string(), it.code())
                }
            }
        })
    }

    companion object {
        /** The one client of the library. */
        internal val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }
}
