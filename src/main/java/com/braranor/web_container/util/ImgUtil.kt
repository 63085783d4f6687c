/*
 * Shrinks images for storage. Each public method first reads the image bounds without decoding
 * pixels, then picks a power-of-two sample size against a square target and decodes at that
 * reduced size. It writes the result as an 80-quality JPEG into a shared cache folder and returns
 * the path. compressImg targets 800 and compressImgForThumb targets 300. Both name the output
 * after the source's base name, so for the same source they write the same file.
 */
package com.braranor.web_container.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talderex.lib_offline_res_match.context.ContextDep
import java.io.File
import java.io.FileOutputStream

object ImgUtil {
    private val mContext: Context by lazy { ContextDep.context() }

    /**
     * Doubles the factor while half of each side divided by it still meets the target, so the
     * decoded image stays at least the requested size. For example, 4000x3000 against 800 gives
     * halves 2000x1500: factor 1 passes and becomes 2, then 750 < 800 stops the loop, so it
     * returns 2. An image already inside the box gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun compressBmpToFile(bitmap: Bitmap, file: File) {
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(file)
            // Exceptions are printed and swallowed, so the caller still receives the output path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)
            os.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            os?.close()
        }
    }

    fun compressImg(filePath: String): String {
        val file = File(filePath)

        val options = BitmapFactory.Options().apply {
            // This bounds-only decode fills outWidth and outHeight. It must run before the sample
            // size is computed and be switched off before the real decode.
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, this)
            inSampleSize = calculateInSampleSize(this, 800, 800)
            inJustDecodeBounds = false
        }

        val bitmap = BitmapFactory.decodeFile(filePath, options)
        val cachePath = mContext.cacheDir.absolutePath + "/cacheImg/"
        val cacheDir = File(cachePath).apply { if (!exists()) mkdirs() }

        val fullname = cachePath + "${file.nameWithoutExtension}.jpg"
        compressBmpToFile(bitmap, File(fullname))
        return fullname
    }

    fun compressImgForThumb(filePath: String): String {
        val file = File(filePath)

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, this)
            inSampleSize = calculateInSampleSize(this, 300, 300)
            inJustDecodeBounds = false
        }

        val bitmap = BitmapFactory.decodeFile(filePath, options)
        val cachePath = mContext.cacheDir.absolutePath + "/cacheImg/"
        val cacheDir = File(cachePath).apply { if (!exists()) mkdirs() }

        val fullname = cachePath + "${file.nameWithoutExtension}.jpg"
        // An undecodable source returns an empty string instead of a path.
        bitmap ?: return ""
        compressBmpToFile(bitmap, File(fullname))
        return fullname
    }
}
