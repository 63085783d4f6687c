/*
 * Downloads a URL into an app cache subfolder through DownloadUtil, then passes the saved path to
 * the caller's callback. With no callback, it instead shows a toast and posts the path on a
 * LiveDataBus channel.
 */
package com.braranor.web_container.util

import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.util.DownloadUtil

object ImageSaveUtil {
    fun download(url: String, succCallback: ((String) -> Unit)? = null) {
        val destFileDir = ContextDep.context().cacheDir.absoluteFile.toString() + "/ume/download"
        DownloadUtil.get()?.download(url, destFileDir, object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(savePath: String, contentType: String) {
                // The toast and the bus post happen only when no callback is given.
                if (succCallback == null) {
                    ToastUtils.showLong("下载成功，文件保存在 $savePath")
                    LiveDataBus.get().getAliveOwnerChannel<String>("on_file_download_succ").postValue(savePath)
                } else succCallback(savePath)
            }

            override fun onDownloading(progress: Int) { }
            // Failure shows a toast and never calls succCallback.
            override fun onDownloadFailed(e: String) { ToastUtils.showLong("下载失败") }
        })
    }
}
