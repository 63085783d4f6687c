/*
 * Uploads a local file to a URL as a multipart form POST using OkHttp and reports the outcome
 * through caller-supplied callbacks. uploadFile wraps the path in a File and hands it to doUpload.
 * doUpload sends a "file" part and an "objectName" part, adds the caller's headers, and enqueues
 * the call on a newly built client. On success the caller receives the response text, the file
 * name and the file size, and the source file can optionally be deleted. A private helper
 * compresses a video into a fixed cache file and passes that path on after success.
 */
package com.braranor.web_container.util

import android.util.Log
import com.talderex.lib_offline_res_match.context.ContextDep
import com.ixmeto.video_compress.VideoCompress
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object FileUploadUtil {
    private fun compressMp4(sourcePath: String, actionAfterCompressSucceed: (String) -> Unit) {
        // Every compression writes to the same cache file name, so a later run overwrites an
        // earlier output.
        val cachePath = ContextDep.context().cacheDir.absolutePath + "/compressVideoTemp.mp4"

        VideoCompress.compressVideoLow(sourcePath, cachePath, object : VideoCompress.CompressListener {
            override fun onStart() {
                Log.d("compressVideoLowTag", "压缩开始")
            }
            override fun onSuccess() {
                Log.d("compressVideoLowTag", "压缩成功")
                // Only success continues the chain; a failure is logged and the callback is never
                // called.
                actionAfterCompressSucceed(cachePath)
            }
            override fun onFail() {
                Log.d("compressVideoLowTag", "压缩失败")
            }
            override fun onProgress(percent: Float) {
                Log.d("compressVideoLowTag", "压缩进度$percent")
            }
        })
    }

    private fun doUpload(
        file: File,
        objectName: String,
        url: String,
        headerMap: Map<String, String>,
        succCallback: (String, String, Long) -> Unit,
        failCallback: (String) -> Unit,
        autoDeleteSrcFile: Boolean = false
    ) {
        // Takes the text after the last '/', so "/a/b/c.png" gives "c.png". A path with no '/'
        // yields the whole path, because lastIndexOf gives -1 and substring then starts at 0.
        val fileName = file.path.substring(file.path.lastIndexOf("/") + 1)

        val mediaType: MediaType? = MediaType.parse("multipart/form-data")
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        // The server receives the file under the form field "file", with the derived name as its
        // filename.
        builder.addFormDataPart(
            "file",
            fileName,
            RequestBody.create(mediaType, file)
        )
        builder.addFormDataPart("objectName", objectName)
        val body: RequestBody = builder.build()

        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        // addHeader appends, so each map entry becomes one header line on the request.
        for ((k, v) in headerMap) requestBuilder.addHeader(k, v) // add headers
        requestBuilder.post(body)
        val request = requestBuilder.build()

        // Each upload builds its own client with a 100 s connect timeout and a 150 s read timeout.
        val builderOkHttpClient = OkHttpClient.Builder()
        builderOkHttpClient.connectTimeout(100, TimeUnit.SECONDS)
        builderOkHttpClient.readTimeout(150, TimeUnit.SECONDS)
        val okHttpClient = builderOkHttpClient.build()
        // enqueue returns immediately, and both callbacks later run on OkHttp's worker thread
        // rather than the caller's thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failCallback(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    // A successful response with no body returns here without calling either
                    // callback.
                    responseBody ?: return

                    val respJson = responseBody.string()
                    Log.d("responseTag", respJson)
                    // The size is read from the file still on disk after the upload, before any
                    // deletion.
                    succCallback(respJson, fileName, file.length())

                    // Deletion happens only on success and only after succCallback returns; failed
                    // uploads keep the file.
                    if (autoDeleteSrcFile) file.delete()
                    return
                }

                println(response.code())
                // Non-2xx responses reach failCallback as the status code followed by a space and
                // the body object's text.
                failCallback(response.code().toString() + " " + response.body())
            }
        })
    }

    /**
     * This only builds a File and enqueues the request; network failures arrive later through
     * failCallback.
     */
    @Throws(IOException::class)
    fun uploadFile(
        url: String,
        objectName: String,
        filePath: String,
        headerMap: Map<String, String>,
        succCallback: (String, String, Long) -> Unit,
        failCallback: (String) -> Unit,
        autoDeleteSrcFile: Boolean = false
    ) {
        val file = File(filePath)
        doUpload(file, objectName, url, headerMap, succCallback, failCallback, autoDeleteSrcFile)
    }
}
