/*
 * Bridges a Flutter engine and the native hotfix code over one BasicMessageChannel, named by
 * MESSAGE_CHANNEL_NAME and using StandardMessageCodec. onAttachedToEngine stores the application
 * context and registers this handler. After that, a Map from Dart is kept in extraInfo and
 * schedules an update check. String commands either read the patch version or switch BASE_URL
 * between release and UAT and save that choice through SpUtil. Native code pushes data back
 * through sendMessage. The channel, task and extraInfo live in the companion object, so every
 * plugin instance shares them.
 */
package com.ixmeto.flutter.hotfix.plugin

import android.content.Context
import com.ixmeto.flutter.hotfix.internal.XsHotFixEngine
import com.ixmeto.flutter.hotfix.utils.BASE_URL
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.RELEASE_URL
import com.ixmeto.flutter.hotfix.utils.SpUtil
import com.ixmeto.flutter.hotfix.utils.UAT_URL
import com.ixmeto.flutter.hotfix.utils.mainHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec

class XsHotfixPlugin : FlutterPlugin, BasicMessageChannel.MessageHandler<Any> {

    /**
     * 读写更新环境缓存所用的上下文
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // The channel is stored in the companion, so a later attach replaces the channel that
        // sendMessage uses.
        messageChannel = BasicMessageChannel<Any>(
            flutterPluginBinding.binaryMessenger,
            MESSAGE_CHANNEL_NAME,
            StandardMessageCodec()
        )
        messageChannel?.setMessageHandler(this)
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        // A null message gets no reply call at all.
        if (message == null) return

        Logger.d(TAG, "onMessage() -> message=$message")
        if (message is Map<*, *>) {
            // Flutter端发送过来的额外信息
            extraInfo = message
            // 执行一次更新检测
            mainHandler.removeCallbacks(task)
            // Removing the task before posting it debounces the check. For example, three maps
            // sent 300 ms apart run checkUpdate once, 1000 ms after the last one.
            mainHandler.postDelayed(task, EXECUTE_TASK_DELAY)
        } else if (message is String) {
            // 如果是String, 说明Flutter端发送的是特定指令
            when (message) {
                // Only this command calls reply; the two switch commands and unknown strings never
                // answer.
                MESSAGE_GET_PATCH_VERSION -> {
                    val patchVersion = SpUtil.getHotFixPatchVersion(context)
                    Logger.d(TAG, "onMessage() -> reply patchVersion=$patchVersion")
                    reply.reply(patchVersion)
                }
                MESSAGE_SWITCH_RELEASE_ENV -> {
                    // BASE_URL is a top-level var, so CHECK_URL, REPORT_URL and UPLOAD_URL follow
                    // it at once. true is passed for release and false for UAT.
                    BASE_URL = RELEASE_URL
                    SpUtil.setHotfixEnv(context, true)
                    Logger.d(TAG, "onMessage() -> switch to $BASE_URL")
                }
                MESSAGE_SWITCH_UAT_ENV -> {
                    BASE_URL = UAT_URL
                    SpUtil.setHotfixEnv(context, false)
                    Logger.d(TAG, "onMessage() -> switch to $BASE_URL")
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; messageChannel keeps its reference after detach.
        messageChannel?.setMessageHandler(null)
    }

    companion object {
        /**
         * 日志TAG
         */
        private const val TAG = "XsHotfixPlugin"

        /**
         * 延迟1秒执行更新检测任务
         */
        private const val EXECUTE_TASK_DELAY = 1000L

        /**
         * 与Flutter通信的消息通道名称
         */
        private const val MESSAGE_CHANNEL_NAME = "xs_hotfix"

        /**
         * 执行一次更新检测
         */
        val task = Runnable { XsHotFixEngine.checkUpdate(true) }

        /**
         * 额外的信息
         */
        @Volatile
        var extraInfo: Map<*, *>? = null

        /**
         * 发送信息到Flutter
         * @param message 发送的数据
         */
        fun sendMessage(message: Any) {
            Logger.w(TAG, "sendMessage() -> message=$message")
            // Posting to mainHandler moves the send onto the main thread, so callers may use any
            // thread. The null check on messageChannel runs when the post executes, not when
            // sendMessage is called.
            mainHandler.post { messageChannel?.send(message) }
        }

        /**
         * 发送信息的对象
         */
        var messageChannel: BasicMessageChannel<Any>? = null

        /**
         * 获取热修复资源版本号的命令
         */
        const val MESSAGE_GET_PATCH_VERSION = "getPatchVersion"

        /**
         * 切换到生产环境的命令
         */
        const val MESSAGE_SWITCH_RELEASE_ENV = "switchRelease"

        /**
         * 切换到UAT环境的命令
         */
        const val MESSAGE_SWITCH_UAT_ENV = "switchUAT"
    }
}
