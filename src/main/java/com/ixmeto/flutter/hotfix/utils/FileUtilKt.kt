/*
 * Small file helpers for the hotfix code: existence and type checks, turning a path into a File,
 * recursive deletion, and creating a directory or file. Null or whitespace-only paths are treated
 * as absent. The create helpers report whether the target ends up existing with the expected type.
 */
@file:JvmName("FileUtilKt")

package com.ixmeto.flutter.hotfix.utils

import java.io.File
import java.io.IOException

/**
 * 是否是目录
 */
internal fun isDirectory(file: File): Boolean {
    return exists(file) && file.isDirectory
}

/**
 * 获取根据文件路径获取文件
 * @param filePath 文件路径
 */
internal fun getFileByPath(filePath: String?): File? {
    // Whitespace-only paths, such as three spaces, give null rather than a File.
    return if (isSpace(filePath)) null else File(filePath!!)
}

internal fun isFile(file: File): Boolean {
    return exists(file) && file.isFile
}

/**
 * 判断文件路径字符串是否合法
 */
internal fun isLegalFile(filePath: String?): Boolean {
    if (filePath == null) {
        return false
    }
    val file = File(filePath)
    // Empty files count as not legal, so a zero-byte file fails this check just like a missing
    // one.
    return file.exists() && file.isFile && file.length() > 0
}

/**
 * 判断文件是否存在且非空
 */
internal fun isLegalFile(file: File?): Boolean {
    if (file == null) {
        return false
    }
    return file.exists() && file.isFile && file.length() > 0
}

/**
 * 文件是否存在
 */
internal fun exists(file: File?): Boolean {
    return file != null && file.exists()
}


private fun isSpace(s: String?): Boolean {
    if (s == null) {
        return true
    }
    for (i in s.indices) {
        if (!Character.isWhitespace(s[i])) {
            return false
        }
    }
    return true
}

/**
 * 删除文件夹
 * @param file 要删除的文件目录
 * @return 删除成功是否
 */
fun deleteDir(file: File?): Boolean {
    if (file == null || !file.exists()) return false
    if (file.isFile) {
        file.delete()
    } else if (file.isDirectory) {
        val list = file.listFiles()
        for (f in list) {
            // 递归删除目录中的子文件及子目录
            deleteDir(f)
        }
    }
    // Deletes the directory itself once its children are gone; for a file this second delete
    // changes nothing. The result is true for any input that existed, whether or not the deletions
    // succeeded.
    file.delete()
    return true
}

/**
 * 创建或者清空文件夹
 * @param dir 目标文件目录
 */
internal fun createOrCleanDir(dir: File) {
    if (dir.exists()) {
        deleteDir(dir)
    }
    // mkdirs runs whether or not the directory existed, so the call leaves an empty directory.
    dir.mkdirs()
}

fun cleanDir(dir: File) {
    if (dir.exists()) {
        // Unlike createOrCleanDir, this does nothing when dir is missing.
        deleteDir(dir)
        dir.mkdirs()
    }
}

/**
 * 判断文件夹是否存在, 不存在则判断是否创建成功
 *
 * @param file 文件夹
 * @return 是否存在 or 创建成功
 */
fun createOrExistsDir(file: File?): Boolean {
    // An existing plain file at the path gives false; it is not replaced.
    return (file != null) && (if (file.exists()) file.isDirectory else file.mkdirs())
}

/**
 * 根据路径判断文件夹是否存在, 不存在则判断是否创建成功
 * @param filePath 文件夹路径
 *
 * @return 是否存在 or 创建成功
 */
fun createOrExistsDir(filePath: String?): Boolean {
    return createOrExistsDir(getFileByPath(filePath))
}

/**
 * 判断文件是否存在, 若不存在则判断是否创建成功
 *
 * @param file 文件
 * @return 是否存在 or 创建成功
 */
internal fun createOrExistsFile(file: File?): Boolean {
    if (file == null) return false
    if (!createOrExistsDir(file.parentFile)) return false
    // 如果存在, 是文件则返回true, 是目录则返回false
    if (file.exists()) return file.isFile
    return try {
        // createNewFile returns false if the file appeared between the exists check and this call.
        file.createNewFile()
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}
