package com.ixmeto.flutter.hotfix.utils

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * MD5 of a file as 32 lower-case hex characters, the form the patch server and so_meta.txt use.
 */
object MD5 {

    /**
     * "" when the file cannot be read.
     */
    fun getMD5(path: String): String {
        return getMD5(File(path)) ?: ""
    }

    /**
     * null when the file cannot be read.
     */
    fun getMD5(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var len: Int
                while (input.read(buffer).also { len = it } != -1) {
                    digest.update(buffer, 0, len)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Logger.e("MD5", "getMD5() -> file=$file, e=${e.message}")
            null
        }
    }
}
