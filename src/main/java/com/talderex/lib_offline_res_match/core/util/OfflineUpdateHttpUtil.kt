/*
 * Makes blocking calls through the shared Https.client. execute turns any unsuccessful answer into
 * an IOException after closing the response, so both callers only handle successful bodies.
 * requestPackageList parses the package list, and downloadFile streams a package into a file
 * through DownloadUtil.writeBody.
 */
package com.talderex.lib_offline_res_match.core.util

import com.talderex.lib_offline_res_match.bean.OfflinePackageBean
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.talderex.lib_offline_res_match.util.Https
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** The calls to the offline-package back end, made on the caller's thread. */
object OfflineUpdateHttpUtil {

    /**
     * Stays "" until init runs; the list URL then has no scheme or host, and building the request
     * throws.
     */
    private var hostFunc: () -> String = { "" }

    /** func gives the back end's host, e.g. "http://res.example". */
    fun init(func: () -> String) {
        hostFunc = func
    }

    /** GET <host>/api/offline/packages?appId=..., answered {"code":200,"data":[{name, version, md5, url}]}. */
    fun requestPackageList(appId: String): List<OfflinePackageBean> {
        val url = hostFunc().trimEnd('/') + "/api/offline/packages?appId=" + URLEncoder.encode(appId, "UTF-8")
        execute(url).use { response ->
            val data = JSONObject(response.body()!!.string()).getJSONArray("data")
            // getString throws JSONException for any missing field, which fails the whole list
            // rather than skipping one package.
            return (0 until data.length()).map { index ->
                val item = data.getJSONObject(index)
                OfflinePackageBean(item.getString("name"), item.getString("version"), item.getString("md5"), item.getString("url"))
            }
        }
    }

    /** Downloads url into file, telling each new percent done. */
    fun downloadFile(url: String, file: File, onProgress: (Int) -> Unit) {
        execute(url).use { response ->
            var percent = -1
            DownloadUtil.writeBody(response.body()!!, file) {
                if (it != percent) {
                    percent = it
                    onProgress(it)
                }
            }
        }
    }

    private fun execute(url: String): Response {
        val response = Https.client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP " + response.code() + " for " + url)
        }
        return response
    }
}
