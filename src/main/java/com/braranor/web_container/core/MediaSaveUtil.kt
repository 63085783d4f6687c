package com.braranor.web_container.core

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import java.io.File

/**
 * 把下载的媒体文件登记到系统媒体库
 */
object MediaSaveUtil {

    fun insertIntoMediaStore(ctx: Context, isVideo: Boolean, file: File, createTime: Long) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.TITLE, file.name)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.DATE_ADDED, createTime / 1000)
        values.put(MediaStore.MediaColumns.SIZE, file.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")
        val uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ctx.contentResolver.insert(uri, values)
    }

    fun scanFile(ctx: Context, path: String) {
        MediaScannerConnection.scanFile(ctx, arrayOf(path), null, null)
    }
}
