/*
 * Reads the whole file into memory before encoding; DEFAULT flags insert a line break every 76
 * output characters.
 */
package com.braranor.web_container.util

import android.util.Base64
import java.io.File

object Base64Util {
    /**
     * 文件内容的 Base64，读不到文件时为空串
     */
    fun createImageThumbBase64(path: String): String {
        val file = File(path)
        if (!file.isFile) return ""
        return Base64.encodeToString(file.readBytes(), Base64.DEFAULT)
    }
}
