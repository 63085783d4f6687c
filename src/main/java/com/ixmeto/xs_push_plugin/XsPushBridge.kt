/*
 * Forwards push SDK callbacks to Flutter over the xs_push_plugin_android method channel.
 * registerMethodChannel must run before any callback, because the channel and Handler are lateinit
 * and would throw. Each callback copies message fields into a map, with null entries when the
 * message is null. It then posts invokeMethod to the main looper, because channel calls belong on
 * the platform thread. The method name sent to Flutter matches the Kotlin method name.
 */
package com.ixmeto.xs_push_plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class XsPushBridge {

    companion object {
        @get:JvmName("lazyInstance")
        private val instance: XsPushBridge by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            XsPushBridge()
        }

        @JvmStatic
        fun getInstance(): XsPushBridge = instance
    }

    private lateinit var methodChannel: MethodChannel
    private lateinit var mainHandler: Handler


    /**
     * Calling this again replaces the channel and Handler, so later posts use the new messenger.
     */
    fun registerMethodChannel(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, "xs_push_plugin_android")
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun onNotificationMessageArrived(message: GTNotificationMessage?) {
        val map = HashMap<String, Any?>()
        map["title"] = message?.title
        map["content"] = message?.content
        map["messageId"] = message?.messageId
        map["taskId"] = message?.taskId


        // The map is built on the caller's thread, and only the channel call is deferred to the
        // main thread.
        mainHandler.post {
            methodChannel.invokeMethod("onNotificationMessageArrived", map)
        }
    }


    /**
     * The extra arguments default to null. Their keys are always sent, so Flutter sees null msgId,
     * pushType and payload when callers omit them.
     */
    fun onNotificationMessageClicked(message: GTNotificationMessage?, msgId: Long? = null, pushType: Int? = null, payload: String? = null) {
        val map = HashMap<String, Any?>()
        map["title"] = message?.title
        map["content"] = message?.content
        map["messageId"] = message?.messageId
        map["taskId"] = message?.taskId
        map["msgId"] = msgId
        map["pushType"] = pushType
        map["payload"] = payload


        mainHandler.post {
            methodChannel.invokeMethod("onNotificationMessageClicked", map)
        }
    }


    fun onReceiveClientId(clientid: String) {
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveClientId", clientid)
        }
    }


    fun onReceiveCommandResult(message: GTCmdMessage?) {
        val map = HashMap<String, Any?>()
        map["action"] = message?.action


        mainHandler.post {
            methodChannel.invokeMethod("onReceiveCommandResult", map)
        }
    }


    /**
     * A null message still sends an event, but with an empty map.
     */
    fun onReceiveMessageData(context: Context, message: GTTransmitMessage?) {
        val map = HashMap<String, Any?>()

        if (message != null) {
            val payload = message.payload
            // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
            // Android.
            map["payload"] = String(payload)
            map["taskId"] = message.taskId
            map["messageId"] = message.messageId
            map["payloadId"] = message.payloadId
            map["appid"] = message.appid
            map["clientId"] = message.clientId
            map["pkgName"] = message.pkgName
        }


        mainHandler.post {
            methodChannel.invokeMethod("onReceiveMessageData", map)
        }
    }


    /**
     * Plain values like this Boolean, the client id and the pid are sent directly as the argument,
     * with no map.
     */
    fun onReceiveOnlineState(b: Boolean) {
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveOnlineState", b)
        }
    }


    fun onReceiveServicePid(pid: Int) {
        mainHandler.post {
            methodChannel.invokeMethod("onReceiveServicePid", pid)
        }
    }
}
