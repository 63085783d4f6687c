/*
 * saveImg blocks on Glide's future, so it must run off the main thread; download failures surface
 * as the declared checked exceptions.
 */
package com.braranor.web_container.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.bumptech.glide.Glide
import java.io.IOException
import java.util.concurrent.ExecutionException

object FileSaveUtil {
    /**
     * 下载图片（阻塞）并存入系统相册，返回相册中的 Uri
     */
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun saveImg(ctx: Context, url: String): Uri? {
        val bitmap = Glide.with(ctx).asBitmap().load(url).submit().get()
        val name = "${System.currentTimeMillis()}.jpg"
        // insertImage returns null on failure, which becomes a null Uri; otherwise its string
        // result is parsed as the Uri.
        val saved = MediaStore.Images.Media.insertImage(ctx.contentResolver, bitmap, name, null) ?: return null
        return Uri.parse(saved)
    }
}
