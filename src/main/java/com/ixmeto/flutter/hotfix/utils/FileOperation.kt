package com.ixmeto.flutter.hotfix.utils

import java.io.File
import java.util.zip.ZipFile

/**
 * Reads and unpacks the patch files.
 */
object FileOperation {

    fun readContents(file: File): ByteArray {
        return file.readBytes()
    }

    /**
     * Extracts every entry of the zip into destDir under its relative path. An entry that would land
     * outside destDir fails the whole unzip.
     */
    fun unZipFile(zipPath: String, destDir: String): Boolean {
        return try {
            val dest = File(destDir).canonicalFile
            ZipFile(zipPath).use { zip ->
                for (entry in zip.entries()) {
                    val file = File(dest, entry.name).canonicalFile
                    if (!file.path.startsWith(dest.path + File.separator)) {
                        Logger.e("FileOperation", "unZipFile() -> illegal entry ${entry.name}")
                        return false
                    }
                    if (entry.isDirectory) {
                        file.mkdirs()
                        continue
                    }
                    file.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
            true
        } catch (e: Exception) {
            Logger.e("FileOperation", "unZipFile() -> e=${e.message}")
            false
        }
    }
}
