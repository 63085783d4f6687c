/*
 * Uploads one log file as a multipart form together with app and device fields, and deletes the
 * file only after the server confirms. uploadLog is the entry point: it runs the blocking upload
 * and prints any exception rather than throwing it, so a failed upload leaves the file on disk.
 */
package com.ixmeto.flutter.hotfix.internal.report

import android.os.Build

import androidx.annotation.WorkerThread

import com.google.gson.Gson
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import com.ixmeto.flutter.hotfix.utils.UPLOAD_URL
import com.ixmeto.flutter.hotfix.utils.isLegalFile
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.OkHttpProvider

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

import java.io.File

internal object LogReporter {

    const val TAG = "LogReporter"

    private fun upload(file: File) {
        // Files rejected by isLegalFile are skipped without any request.
        if (!isLegalFile(file)) {
            return
        }

        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "logFile",
                file.name,
                RequestBody.create(MediaType.parse("application/octet-stream"), file)
            )
            .addFormDataPart("packageName", XsHotFixStarter.flutterApp.packageName)
            .addFormDataPart("versionName", XsHotFixStarter.packageInfo.versionName)
            .addFormDataPart(
                "versionCode",
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode exists from API 28; older devices send the int versionCode.
                    XsHotFixStarter.packageInfo.longVersionCode.toString()
                } else {
                    XsHotFixStarter.packageInfo.versionCode.toString()
                }
            )
            .addFormDataPart(
                "abi", if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The first entry of SUPPORTED_ABIS is the device's preferred ABI; CPU_ABI
                    // covers releases before Lollipop.
                    Build.SUPPORTED_ABIS[0]
                } else {
                    Build.CPU_ABI
                }
            )
            .addFormDataPart("brand", Build.BRAND)
            .addFormDataPart("androidVersion", Build.VERSION.SDK_INT.toString())
            .addFormDataPart("model", Build.MODEL).build()

        val request = Request.Builder()
            .url(UPLOAD_URL)
            .post(requestBody)
            .build()

        // Blocking call that must run off the main thread, as @WorkerThread on uploadLog marks.
        val response = OkHttpProvider.INSTANCE.client().newCall(request).execute()
        Logger.d(TAG, "uploadFile() -> response.isSuccessful=${response.isSuccessful}")
        if (response.isSuccessful) {

            val result = Gson().fromJson(response.body()?.string(), LogUploadResult::class.java)
            Logger.d(TAG, "uploadFile() -> result=${result}")
            // Only a JSON code of 200 deletes the file; a failed HTTP status, an empty body or any
            // other code keeps it.
            if (result != null && result.code == 200) {
                file.delete()
            }
        }

    }

    @WorkerThread
    fun uploadLog(file: File) {
        try {
            upload(file)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
