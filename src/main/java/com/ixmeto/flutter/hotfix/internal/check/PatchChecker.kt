/*
 * Asks the server whether a patch is available and, if one is offered, gets its zip and hands it
 * to PatchUpgrade. startCheck throttles requests and calls doCheckPatch, which posts the check
 * params as JSON and parses the reply. onCheckSuccess branches on data.status. downloadPatch
 * either reuses a matching zip already on disk or downloads one, and the listener checks its MD5
 * before calling tryUpgrade. lastCheckTime is the only state kept between calls, and every
 * startCheck ends with DaemonService.polling whether or not a check ran.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.WorkerThread

import com.google.gson.Gson
import com.ixmeto.flutter.hotfix.internal.DaemonService
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import com.ixmeto.flutter.hotfix.internal.upgrade.PatchUpgrade
import com.ixmeto.flutter.hotfix.utils.BASE_URL
import com.ixmeto.flutter.hotfix.utils.CHECK_URL
import com.ixmeto.flutter.hotfix.utils.DownloadUtil
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.MD5
import com.ixmeto.flutter.hotfix.utils.OkHttpProvider
import com.ixmeto.flutter.hotfix.utils.SpUtil

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import java.io.File
import java.net.HttpURLConnection

internal object PatchChecker {

    const val TAG = "PatchChecker"

    @Volatile
    private var lastCheckTime = 0L


    /**
     * Holds the server's Data for one download so the finished file can be checked against the
     * expected MD5.
     */
    private class OnDownloadListenerImpl(private val data: Data) :
        DownloadUtil.OnDownloadListener {
        override fun onDownloadFailed() {
            Logger.w(TAG, "onDownloadFailed()")
        }

        override fun onDownloadSuccess(path: String) {
            val md5 = MD5.getMD5(path)
            Logger.w(
                TAG,
                "onDownloadSuccess() -> path=${path}, md5=${md5}, result.data.md5 = ${data.md5}"
            )
            // On a mismatch nothing is installed and this listener does not delete the file; if it
            // sits at the expected path, the next downloadPatch call finds the mismatch and
            // deletes it.
            if (md5 == data.md5) {
                PatchUpgrade.tryUpgrade(path, data.desc, data.patchCode, data.silentUpgrade)
            }
        }

        override fun onDownloading(progress: Int) {
        }
    }

    private fun downloadPatch(data: Data) {
        // The file is named after the expected MD5, so the name alone ties a file on disk to one
        // offered patch.
        val downloadFileName = "${data.md5}.zip"
        val downloadFilePath = XsHotFixStarter.hotFixDownloadDir + File.separator + downloadFileName
        val downloadFile = File(downloadFilePath)
        if (downloadFile.exists()) {
            Logger.d(TAG, "downloadPatch() -> patch already exist")
            val existingMd5 = MD5.getMD5(downloadFile)
            if (existingMd5 == data.md5) {
                Logger.d(
                    TAG,
                    "downloadPatch() -> candidatePatch=${PatchUpgrade.candidatePatchZip}, downloadFileName=${downloadFileName}"
                )
                // When PatchUpgrade already holds this zip name as its candidate, the upgrade is
                // not run a second time.
                if (PatchUpgrade.candidatePatchZip == downloadFileName) {
                    Logger.w(TAG, "downloadPatch() -> patch already install! ignore")
                } else {
                    Logger.w(TAG, "downloadPatch() -> install exist patch file")
                    PatchUpgrade.tryUpgrade(downloadFile.absolutePath, data.desc, data.patchCode, data.silentUpgrade)
                }
                return
            } else {
                Logger.w(
                    TAG,
                    "downloadPatch() -> invalid existing file, delete it"
                )
                // The bad file is removed so the download below can write a fresh one under the
                // same name.
                downloadFile.delete()
            }
        }
        // With no url nothing is downloaded, and a null from DownloadUtil.get() also skips the
        // call.
        data.url?.let {
            DownloadUtil.get()?.download(
                it,
                XsHotFixStarter.hotFixDownloadDir,
                downloadFileName,
                OnDownloadListenerImpl(data)
            )
        }
    }


    private fun onCheckSuccess(result: PatchCheckResult) {
        // -1 clears stored patch info, 0 does nothing, 1 starts the download; any other status is
        // ignored.
        when (result.data?.status) {
            -1 -> {
                Logger.w(TAG, "patch invalid, result=${result}")
                SpUtil.clearAllPatchInfo(false)
            }
            0 -> {
            }
            1 -> {
                // The !! cannot throw because doCheckPatch calls this only when data is non-null.
                downloadPatch(result.data!!)
            }
        }
    }

    private fun doCheckPatch() {
        val checkParams = getCheckParams()
        if (checkParams == null) {
            Logger.d(TAG, "doCheckPatch() -> checkParams is null, do nothing!")
            return
        }
        val jsonElement = Gson().toJson(checkParams)
        // Set before the request, so a request that later throws still counts toward the
        // five-minute throttle.
        lastCheckTime = System.currentTimeMillis()
        Logger.d(TAG, "doCheckPatch() -> url=${BASE_URL}, params=$jsonElement")
        val body = RequestBody.create(
            MediaType.parse("application/json;charset=UTF-8"), jsonElement
        )
        val request = Request.Builder()
            .url(CHECK_URL)
            .post(body)
            .build()
        // Synchronous and blocking, hence @WorkerThread on startCheck; network errors go up to
        // startCheck's catch.
        val response = OkHttpProvider.INSTANCE.client().newCall(request).execute()
        Logger.d(TAG, "doCheckPatch() -> response.isSuccessful=${response.isSuccessful}")
        if (response.isSuccessful) {
            // A null body string makes Gson return null, which the check below handles.
            val result = Gson().fromJson(
                response.body()?.string(), PatchCheckResult::class.java
            )
            Logger.d(TAG, "doCheckPatch() -> result=${result}")
            // code is the status field inside the JSON, separate from the HTTP status checked
            // above.
            if (result != null && result.code == HttpURLConnection.HTTP_OK && result.data != null) {
                onCheckSuccess(result)
            }
        }
    }


    @WorkerThread
    fun startCheck(forceCheck: Boolean) {
        try {
            // Unless forced, check at most once every 5 minutes
            if (forceCheck || System.currentTimeMillis() - lastCheckTime > 300000L) {
                // E.g. lastCheckTime 1,000,000 and now 1,200,000 gives 200,000 ms, under 300,000,
                // so an unforced call skips the check.
                doCheckPatch()
            }
        } catch (e: Exception) {
            // Network, parsing and download-start errors are logged and swallowed rather than
            // thrown to the caller.
            Logger.e(TAG, "startCheck() -> exception=${e.message}")
        } finally {
            // Runs whether the check was skipped, succeeded or threw.
            DaemonService.polling()
        }
    }
}
