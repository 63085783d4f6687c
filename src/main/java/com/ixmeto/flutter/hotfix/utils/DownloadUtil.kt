/*
 * Downloads a URL into a file with one blocking OkHttp call and reports the outcome through
 * OnDownloadListener. get() creates a single instance on first use, and that instance reuses the
 * client from OkHttpProvider. download copies the body into saveDir/saveFile in 4096-byte chunks.
 * It then calls onDownloadSuccess or onDownloadFailed on the calling thread and returns the saved
 * path.
 */
package com.ixmeto.flutter.hotfix.utils

import androidx.annotation.WorkerThread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class DownloadUtil private constructor() {

    companion object {
        const val TAG = "DownloadUtil"

        private var downloadUtil: DownloadUtil? = null

        /**
         * Creates the instance on the first call; after that the same object is returned and the
         * result is never null.
         */
        fun get(): DownloadUtil? {
            if (downloadUtil == null) {
                downloadUtil = DownloadUtil()
            }
            return downloadUtil
        }
    }

    private val okHttpClient: OkHttpClient = OkHttpProvider.INSTANCE.client()

    interface OnDownloadListener {
        /**
         * 下载成功的回调
         * @param filePath String
         */
        fun onDownloadSuccess(filePath: String)

        /**
         * 正在下载的进度回调
         * @param progress Int
         */
        fun onDownloading(progress: Int)

        /**
         * 下载失败回调
         */
        fun onDownloadFailed()
    }

    private fun isExistDir(saveDir: String): String {
        val file = File(saveDir)
        // mkdirs also returns false when the directory already exists. In that case createNewFile
        // finds the path taken and does nothing.
        if (!file.mkdirs()) {
            file.createNewFile()
        }
        return file.absolutePath
    }

    /**
     * 下载文件
     * @param url String 下载地址
     * @param saveDir String 保存路径
     * @param saveFile String 保存文件名
     * @param listener OnDownloadListener 下载的回调
     * @return String? 已创建的保存文件路径, 未创建文件则返回null
     */
    @WorkerThread
    fun download(
        url: String,
        saveDir: String,
        saveFile: String,
        listener: OnDownloadListener
    ): String? {
        var inputStream: InputStream? = null
        var fos: FileOutputStream? = null
        var savedFile: File? = null
        try {
            val request: Request = Request.Builder().url(url).build()
            val response: Response = okHttpClient.newCall(request).execute()
            val buffer = ByteArray(4096)
            var len: Int
            val storePath: String = isExistDir(saveDir)
            // A null body returns null without calling either listener method; the finally block
            // still runs.
            val body = response.body() ?: return null
            inputStream = body.byteStream()
            // contentLength is only logged. It may be -1 when the size is unknown, and no progress
            // is reported from it.
            val total = body.contentLength()
            Logger.w(TAG, "download() -> total=$total")
            savedFile = File(storePath, saveFile)
            fos = savedFile.outputStream()
            while (inputStream.read(buffer).also { len = it } != -1) {
                fos.write(buffer, 0, len)
            }
            fos.flush()
            // Success is reported after the flush but before the streams are closed in finally.
            listener.onDownloadSuccess(savedFile.absolutePath)
        } catch (e: Exception) {
            Logger.e(TAG, "downloadFailed() -> e=${e.message}")
            listener.onDownloadFailed()
        } finally {
            try {
                inputStream?.close()
                fos?.close()
            } catch (ignored: Exception) {
            }
        }
        // Non-null whenever the File object was created, including after a failure mid-copy, so a
        // non-null return does not by itself mean success.
        return savedFile?.absolutePath
    }
}
