package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.ixmeto.xs_push_plugin.Config
import com.ixmeto.xs_push_plugin.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The user's side of push: the notification settings, sound and vibration, and the reports of this
 * device and its user to the push back end (the Config URLs).
 */
object UserConnectEngine {

    private val client = OkHttpClient()
    private var clientId = ""

    fun checkNotifySetting(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Opens the system screen with this app's notification settings.
     */
    fun openAppSetting(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun playBee(context: Context) {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context, uri)?.play()
    }

    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(300)
    }

    /**
     * Reports this device. A blank client id (none saved yet by the Dart side) is taken from the push
     * SDK.
     */
    fun init(context: Context, clientId: String) {
        this.clientId = clientId.ifBlank { PushManager.getInstance().getClientid(context) ?: "" }
        report(Config.REPORT_DEVICE, deviceParams())
    }

    /**
     * Keeps the user for unbindUser. Without multi-terminal login the back end first unbinds the
     * user from the other devices.
     */
    fun bindUser(userId: String?, bizType: String?, token: String?, multi: Boolean?) {
        Config.AppInfo.userId = userId ?: ""
        Config.AppInfo.bizType = bizType ?: ""
        Config.AppInfo.token = token ?: ""
        val url = if (multi == true) Config.REPORT_DEVICE_BIND else Config.REPORT_DEVICE_UNBIND_BIND
        report(url, deviceParams() + mapOf("userId" to userId, "bizType" to bizType, "token" to token))
    }

    fun unbindUser(userId: String, bizType: String, token: String) {
        report(Config.REPORT_DEVICE_UNBIND, deviceParams() + mapOf("userId" to userId, "bizType" to bizType, "token" to token))
    }

    private fun deviceParams(): Map<String, String?> {
        return mapOf(
            "deviceId" to Config.deviceId,
            "clientId" to clientId,
            "appId" to Config.AppInfo.appId,
            "appVersion" to Config.AppInfo.appVersion,
            "platform" to "android"
        )
    }

    private fun report(url: String, params: Map<String, String?>) {
        val body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(params))
        client.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtil.e("report $url failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { LogUtil.d("report $url -> ${it.code()} ${it.body()?.string()}") }
            }
        })
    }
}
