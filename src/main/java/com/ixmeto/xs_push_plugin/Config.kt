/*
 * Keeps process-wide push settings: a changeable base address, the device id and app identity
 * fields. Each endpoint getter joins the current BASE_URL with a fixed path on every read, so a
 * new BASE_URL applies at once.
 */
package com.ixmeto.xs_push_plugin

import android.content.Context
import android.provider.Settings

object Config {

    private const val BASE_URL_UAT="http://172.21.192.162:80/im/"
    var BASE_URL = "http://push.example/"
    var REPORT_DEVICE: String = ""
        get() {
            // No separator is added, so BASE_URL must end with a slash to give, for example,
            // BASE_URL followed by report/device.
            return BASE_URL + "report/device"
        }
    var REPORT_DEVICE_BIND: String = ""
        get() {
            return BASE_URL + "report/device/bind"
        }
    var REPORT_MESSAGE_EVENT: String = ""
        get() {
            return BASE_URL + "report/device/event"
        }
    var REPORT_DEVICE_UNBIND: String = ""
        get() {
            return BASE_URL + "report/device/unbind"
        }
    var REPORT_DEVICE_UNBIND_BIND: String = ""
        get() {
            return BASE_URL + "report/device/unbind/bind"
        }

    const val TAG = "XS_PUSH_TAG"
    var deviceId: String = ""

    /**
     * 初始化获取deviceId
     */
    fun initDeviceId(context: Context) {
        // The id is only queried while blank, so the first non-blank value is kept.
        if (deviceId.isBlank()) {
            deviceId = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    /**
     * 根据BASE_URL重新生成上报地址
     */
    fun reset() {
        REPORT_DEVICE = BASE_URL + "report/device"
        REPORT_DEVICE_BIND = BASE_URL + "report/device/bind"
        REPORT_MESSAGE_EVENT = BASE_URL + "report/device/event"
        REPORT_DEVICE_UNBIND = BASE_URL + "report/device/unbind"
        REPORT_DEVICE_UNBIND_BIND = BASE_URL + "report/device/unbind/bind"
    }

    object AppInfo {
        /**
         * Reading any of these before assignment throws UninitializedPropertyAccessException;
         * XsPush.init assigns appId and appVersion.
         */
        lateinit var appId: String
        lateinit var appVersion: String
        lateinit var bizType: String
        lateinit var token: String
        lateinit var userId: String
    }
}
