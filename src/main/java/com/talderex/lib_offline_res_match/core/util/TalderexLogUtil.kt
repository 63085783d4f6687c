/*
 * Sends a log file to a feedback endpoint as a multipart form, and appends tagged event lines to
 * per-category log files. doUpload checks the file and builds a field map, then hands it to
 * upload. upload sends the request asynchronously on one shared OkHttp client and reports the
 * result through two callbacks. Because doUpload passes true for deletion, the source file is
 * deleted after a successful upload. Each log method echoes its content to logcat, then appends it
 * to a fixed file name under the folder from OfflinePkgSaveSpUtil.
 */
package com.talderex.lib_offline_res_match.core.util

import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.talderex.lib_offline_res_match.util.LogOutputUtil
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

object TalderexLogUtil {

    /**
     * Built on first use and shared by every upload; only connect and write timeouts are set here.
     */
    private val mOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)//设置连接超时时间
            .writeTimeout(150, TimeUnit.SECONDS)//设置写的超时时间
            .build()
    }

    /**
     * Returns before the upload finishes, and the outcome only reaches logcat through the
     * callbacks; a missing path or a directory logs and sends no request.
     */
    fun doUpload(userId: String,
                 file: File,
                 mobile: String,
                 version: String,
                 uploadUrl: String = "https://feedback.example/api/upload/addFeedback") {
        Log.d("doUploadTag", "收到上传请求" + file.absolutePath)
        val sourceFile = file
        if (!sourceFile.exists() || !sourceFile.isFile) {
            Log.d("doUploadTag", "日志文件不存在,不用上传")
            return
        }
        // These entries become form fields in upload and are also sent as request headers, and
        // userName carries the file name.
        val mapTest = mapOf("userId" to userId, "userName" to sourceFile.name, "mobile" to mobile, "version" to version)
        val appId = AppUtils.getAppPackageName()
        upload(
            sourceFile,
            appId,
            uploadUrl,
            mapTest,
           { resJson: String, fileName: String, size: Long ->
                Log.d("doUploadTag", "上传成功 " + file.absolutePath + " 大小为:" + size + " 返回json是:" + resJson)
            },
           { reason ->
                Log.d("doUploadTag", "上传失败  " + file.absolutePath + " 原因是：" + reason)
            },
            true
        )
    }

    private fun upload(file: File,
                       appId: String,
                       uploadUrl: String,
                       map: Map<String, String>,
                       succCallback: (resJson: String,fileName: String,size: Long) -> Unit,
                       failCallback: (reason: String) -> Unit,
                       autoDeleteSrcFile: Boolean = false) {
        // Keeps the text after the last slash, so "/data/logs/a.log" gives "a.log"; a path with no
        // slash gives -1 + 1 = 0 and keeps the whole path.
        val fileName = file.path.substring(file.path.lastIndexOf("/") + 1)
        // A key missing from the map is sent as an empty field rather than left out.
        val requestBody: MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("feedbackFile", fileName,
                RequestBody.create(MediaType.parse("multipart/form-data"),
                    file))
            .addFormDataPart("appId", appId)
            .addFormDataPart("userId", map["userId"] ?: "")
            .addFormDataPart("userName", map["userName"] ?: "")
            .addFormDataPart("mobile", map["mobile"] ?: "")
            .addFormDataPart("version", map["version"] ?: "")
            .build()
        val request: Request.Builder =
            Request.Builder()
        request.url(uploadUrl)
        // 添加header
        for ((k, v) in map) {
            // header replaces any earlier value with the same name, so each map key yields one
            // header.
            request.header(k, v)
        }
        request.post(requestBody)
        mOkHttpClient.newCall(request.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Connection errors and timeouts only report the exception text, and the
                    // source file is kept.
                    failCallback.invoke(e.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx status passes the code and body text to failCallback and keeps the
                    // file.
                    if (response.isSuccessful().not()) {
                        val code = response.code()
                        println(code)
                        failCallback.invoke(response.code().toString() + " " + response.body()?.string())
                        return
                    }
                    // A null body ends here without calling either callback, so the file is
                    // neither reported nor deleted.
                    val responseBody = response.body() ?: return
                    val resJson = responseBody.string()
                    Log.d("doUploadTag", resJson)
                    // The size is read after the upload but before any deletion, so it is the
                    // length that was sent.
                    succCallback.invoke(resJson,fileName,file.length())
                    //上传成功，是否删除源文件
                    if (autoDeleteSrcFile) {
                        val delete = file.delete()
                        Log.d("doUploadTag",
                            "原文件" + file.absolutePath + " " + "删除 " + if (delete) "成功" else "失败")
                    } else {
                        Log.d("doUploadTag", "不必删除原文件 " + file.absolutePath)
                    }
                }
            })
    }

    fun logResMatchEvent(content: String) {
        try {
            Log.d("talderex_ResMatchEvent", content)
            // The target is the log folder plus a fixed name; any exception from logging or
            // writing is caught here, so callers never see it.
            LogOutputUtil.writeExactLogByLine("talderex_ResMatchEvent", content, OfflinePkgSaveSpUtil.getExactLogSaveFolder()+ "/ResMatchEvent.log")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("talderex_ResMatchEvent", "写入日志时发生异常：$e")
        }
    }

    fun logResUpdateEvent(content: String) {
        try {
            Log.d("talderex_ResUpdateEvent", content)
            LogOutputUtil.writeExactLogByLine("talderex_ResUpdateEvent", content, OfflinePkgSaveSpUtil.getExactLogSaveFolder()+ "/ResUpdateEvent.log")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("talderex_ResUpdateEvent", "写入日志时发生异常：$e")
        }
    }

    fun logStartUpEvent(content: String) {
        try {
            Log.d("talderex_StartUpEvent", content)
            LogOutputUtil.writeExactLogByLine("talderex_StartUpEvent", content, OfflinePkgSaveSpUtil.getExactLogSaveFolder()+ "/StartUpEvent.log")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("talderex_StartUpEvent", "写入日志时发生异常：$e")
        }
    }

}
