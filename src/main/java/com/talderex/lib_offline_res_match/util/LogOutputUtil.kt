package com.talderex.lib_offline_res_match.util

import com.blankj.utilcode.util.FileIOUtils
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogOutputUtil {

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Appends one line "time tag content" to the log file at path (ExactLog.log in the log folder by default). */
    @Synchronized
    fun writeExactLogByLine(tag: String,
                            content: String,
                            path: String = OfflinePkgSaveSpUtil.getExactLogSaveFolder() + "/ExactLog.log") {
        FileIOUtils.writeFileFromString(path, timeFormat.format(Date()) + " " + tag + " " + content + "\n", true)
    }
}
