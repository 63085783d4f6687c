/*
 * Streams HTTP bodies into files through the shared Https.client. The instance method download
 * runs asynchronously and reports through OnDownloadListener. The static writeBody does the
 * copying, and OfflineUpdateHttpUtil also calls it on its own thread. The single instance is
 * created eagerly, so get always returns it.
 */
package com.talderex.lib_offline_res_match.util

import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class DownloadUtil private constructor() {

    interface OnDownloadListener {
        fun onDownloadSuccess(savePath: String, contentType: String)

        /** Percent, when the size is known. */
        fun onDownloading(progress: Int)

        fun onDownloadFailed(msg: String)
    }

    /**
     * Downloads url into saveDir, under the last part of the URL's path (the URL's MD5 when that is
     * empty). The listener is called on OkHttp's worker thread.
     */
    fun download(url: String, saveDir: String, listener: OnDownloadListener) {
        val request = Request.Builder().url(url).build()
        Https.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onDownloadFailed(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and its body with it, on every path, including both
                // early returns.
                response.use {
                    val body = it.body()
                    if (!it.isSuccessful || body == null) {
                        listener.onDownloadFailed("HTTP " + it.code())
                        return
                    }
                    val name = request.url().pathSegments().last().ifEmpty { Md5Utils.getMD5(url) }
                    val file = File(saveDir, name)
                    try {
                        writeBody(body, file) { listener.onDownloading(it) }
                    } catch (e: IOException) {
                        listener.onDownloadFailed(e.toString())
                        return
                    }
                    // The content type is "" when the server sent none.
                    listener.onDownloadSuccess(file.absolutePath, body.contentType()?.toString() ?: "")
                }
            }
        })
    }

    companion object {
        private val instance = DownloadUtil()

        /** Writes body into file, telling the percent done after each chunk when the size is known. */
        fun writeBody(body: ResponseBody, file: File, onProgress: (Int) -> Unit) {
            // Creates missing parent folders; an existing file is overwritten.
            file.parentFile?.mkdirs()
            // contentLength is -1 when unknown, so the total > 0 check skips progress rather than
            // dividing by it.
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        done += read
                        // done * 100 is computed as a Long: 5,000,000 of 20,000,000 bytes gives
                        // 25.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                        read = input.read(buffer)
                    }
                }
            }
        }

        @JvmStatic
        fun get(): DownloadUtil? = instance
    }
}
