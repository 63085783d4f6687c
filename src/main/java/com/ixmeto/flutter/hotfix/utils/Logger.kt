/*
 * Mirrors hotfix log lines to Logcat under an "XsHotfix@" tag prefix. Warnings and errors are also
 * appended to rotating files on a dedicated background thread. e and w post a message to
 * WriteHandler, whose looper thread adds a timestamp and appends the text to the current log_N.txt
 * under the app's files directory. For upload requests it also adds extraInfo and hands the file
 * to LogReporter. d and i go to Logcat only. Every file write runs on that one looper thread, so
 * entries land in the order they were posted.
 */
package com.ixmeto.flutter.hotfix.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import com.ixmeto.flutter.hotfix.internal.report.LogReporter
import com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {

    private const val MESSAGE_WRITE = 0

    /**
     * MESSAGE_UPLOAD writes the entry like MESSAGE_WRITE and then uploads the whole current log
     * file.
     */
    private const val MESSAGE_UPLOAD = 1

    /**
     * Rotation threshold used by getLogFile: a file at or above this size is deleted before the
     * next write.
     */
    private const val MAX_BYTES = 1024 * 1024 // 1 MB
    
    private val NEW_LINE = System.getProperty("line.separator") ?: "\n"

    private var writeLog = true

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside handleMessage, which runs on the
     * single Logger thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)

    private val loggerHandler = HandlerThread("Logger").apply { start() }.looper.let {
        WriteHandler(it)
    }

    @JvmStatic
    fun d(tag: String, message: String?) {
        if (message != null) {
            Log.d("XsHotfix@$tag", message)
        }
    }

    @JvmStatic
    fun e(tag: String, message: String?, upload: Boolean = false) {
        if (message != null) {
            Log.e("XsHotfix@$tag", message)
            if (writeLog) {
                // Only the message text is posted; the timestamp is taken later on the writer
                // thread, so it marks write time, not call time.
                loggerHandler.sendMessage(loggerHandler.obtainMessage(if (upload) MESSAGE_UPLOAD else MESSAGE_WRITE, "XsHotfix@$tag: $message"))
            }
        }
    }

    @JvmStatic
    fun i(tag: String, message: String?) {
        if (message != null) {
            Log.i("XsHotfix@$tag", message)
        }
    }

    @JvmStatic
    fun w(tag: String, message: String?, upload: Boolean = false) {
        if (message != null) {
            Log.w("XsHotfix@$tag", message)
            if (writeLog) {
                loggerHandler.sendMessage(loggerHandler.obtainMessage(if (upload) MESSAGE_UPLOAD else MESSAGE_WRITE, "XsHotfix@$tag: $message"))
            }
        }
    }

    class WriteHandler constructor(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            var fileWriter: FileWriter? = null
            try {
                // Any exception in this block is swallowed by the catch below, so the entry is
                // lost and no upload happens for it.
                val message = msg.obj as String
                val logFile = getLogFile()
                fileWriter = FileWriter(logFile, true)
                // NEW_LINE is prepended, so each entry starts on its own line and a fresh file
                // begins with an empty line.
                fileWriter.append("$NEW_LINE${dateFormat.format(Date())} $message")
                if (msg.what == MESSAGE_UPLOAD && XsHotfixPlugin.extraInfo != null) {
                    fileWriter.append("$NEW_LINE${dateFormat.format(Date())}extraInfo: ${XsHotfixPlugin.extraInfo}")
                }
                fileWriter.flush()
                fileWriter.close()
                // The upload runs only after flush and close, so LogReporter receives the file
                // with this entry already written.
                if (msg.what == MESSAGE_UPLOAD) {
                    LogReporter.uploadLog(logFile)
                }
            } catch (ignore: Exception) {
                try {
                    fileWriter?.flush()
                    fileWriter?.close()
                } catch (ignore: Exception) {
                }
            }
        }

        /**
         * Counts up from the highest log_N.txt to the first missing index and reuses the last existing file.
         * If that file has reached MAX_BYTES, it is deleted and the next index is used instead.
         * For example, a full log_2.txt is deleted and log_3.txt is written.
         */
        private fun getLogFile(): File {
            val logFolder = "${XsHotFixStarter.flutterApp.filesDir.absolutePath}${File.separator}hotfix${File.separator}logger"
            val folder = File(logFolder)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            // Names not matching log_<digits>.txt are ignored; when no such file exists the index
            // is 0, so the first file is log_0.txt.
            var index = folder.list()?.mapNotNull { Regex("log_(\\d+)\\.txt").matchEntire(it)?.groupValues?.get(1)?.toInt() }?.maxOrNull() ?: 0
            var file = File(folder, "log_$index.txt")
            var last: File? = null
            while (file.exists()) {
                last = file
                index++
                file = File(folder, "log_$index.txt")
            }
            if (last != null) {
                if (last.length() >= MAX_BYTES) {
                    last.delete()
                } else {
                    file = last
                }
            }
            return file
        }
    }
}
