/*
 * Sends a pending upgrade report to the server and clears the pending flag only after the server
 * confirms it. waitReport starts from the flag stored in SpUtil. reportUpgrade checks that flag
 * and calls doReportUpgrade. doReportUpgrade posts getUpgradeReport() as JSON and clears both the
 * field and the stored flag on a confirmed reply. Any failure leaves the flag set, so a later call
 * sends the report again.
 */
package com.ixmeto.flutter.hotfix.internal.report

import androidx.annotation.WorkerThread

import com.google.gson.Gson
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.OkHttpProvider
import com.ixmeto.flutter.hotfix.utils.REPORT_URL
import com.ixmeto.flutter.hotfix.utils.SpUtil

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

object UpgradeReporter {

    const val TAG = "UpgradeReporter"

    /**
     * Volatile so that a flag cleared on one worker thread is seen by others; the stored value is
     * read once, when the object is first used.
     */
    @Volatile
    var waitReport: Boolean = SpUtil.getUpgradeReportFlag(XsHotFixStarter.flutterApp)
        private set

    private fun clearReportFlag() {
        waitReport = false
        SpUtil.setUpgradeReportFlag(XsHotFixStarter.flutterApp, false)
    }

    private fun doReportUpgrade() {
        val reportData = Gson().toJson(getUpgradeReport())
        Logger.w(TAG, "doReportUpgrade() -> reportData=$reportData")
        val requestBody = RequestBody.create(
            MediaType.parse("application/json;charset=UTF-8"), reportData
        )
        val request = Request.Builder().apply {
            url(REPORT_URL)
            post(requestBody)
        }.build()
        OkHttpProvider.INSTANCE.client().newCall(request).apply {
            try {
                // execute() blocks until the server replies, which is why reportUpgrade must run
                // on a worker thread.
                val response = execute()
                Logger.w(TAG, "doReportUpgrade() -> response.isSuccessful=${response.isSuccessful}")
                if (response.isSuccessful) {
                    val result = Gson().fromJson(response.body()?.string(), UpgradeReportResult::class.java)
                    Logger.w(TAG, "doReportUpgrade() -> result=$result")
                    // A successful HTTP status is not enough: the body must parse to a non-null
                    // result whose code is 200.
                    if (result != null && result.code == 200) {
                        clearReportFlag()
                    }
                }
            } catch (e: Exception) {
                // The exception is logged and dropped, so the flag stays set for a retry.
                Logger.w(TAG, "doReportUpgrade() -> e=${e.message}")
            }
        }
    }

    @WorkerThread
    fun reportUpgrade() {
        if (waitReport) {
            doReportUpgrade()
        }
    }
}
