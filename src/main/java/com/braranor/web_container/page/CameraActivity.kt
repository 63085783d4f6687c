/*
 * onCreate decodes the jumpParams JSON, creates a timestamped target file under cache/camera and
 * hands a FileProvider URI for it to the system capture intent. onActivityResult turns the outcome
 * into a result object, adding a frame thumbnail for video, and postResult publishes it on the bus
 * and finishes the screen.
 */
package com.braranor.web_container.page

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ImageUtils
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import java.io.File

/**
 * 拍照/录像页面（NATIVE_CAMERA_PAGE）：交给系统相机拍照或录像（jumpParams 为 CameraBean），
 * 结果以 OpenCameraResultBean 发到 on_open_camera_result，取消、失败或没有相机应用时发 null
 */
class CameraActivity : AppCompatActivity() {

    private lateinit var bean: CameraBean
    private lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bean = GsonUtils.fromJson(intent.getStringExtra("jumpParams"), CameraBean::class.java)
        val isVideo = bean.type == "video"
        // The millisecond timestamp names the file, e.g. 1234.mp4 for video; mkdirs ensures
        // cache/camera exists before the camera app writes.
        file = File(File(cacheDir, "camera").apply { mkdirs() }, "${System.currentTimeMillis()}${if (isVideo) ".mp4" else ".jpg"}")
        // The FileProvider authority must match the provider declared for this app, and the write
        // grant lets the camera app fill the file.
        val capture = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.braranor.web_container.fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (isVideo) {
            // Only video gets a length cap in seconds and a quality; the quality extra is 0 for
            // "low" and 1 for anything else.
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, bean.videoMaxSecond)
            capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (bean.quality == "low") 0 else 1)
        }
        try {
            startActivityForResult(capture, REQUEST_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            postResult(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        // A cancelled capture and an empty file, where the camera reported success but wrote
        // nothing, both yield null.
        val result = if (resultCode != RESULT_OK || file.length() == 0L) {
            null
        } else if (bean.type == "video") {
            // 录像的缩略图取视频首帧
            val thumb = File(file.parent, "${file.nameWithoutExtension}_thumb.jpg")
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(file.absolutePath)
            ImageUtils.save(retriever.frameAtTime, thumb, Bitmap.CompressFormat.JPEG)
            // If saving the frame left no file, the thumbnail path falls back to an empty string.
            OpenCameraResultBean("video", file.absolutePath, if (thumb.isFile) thumb.absolutePath else "")
        } else {
            OpenCameraResultBean("photo", file.absolutePath, file.absolutePath)
        }
        postResult(result)
    }

    private fun postResult(result: OpenCameraResultBean?) {
        LiveDataBus.get().getAliveOwnerChannel<OpenCameraResultBean?>("on_open_camera_result").postValue(result)
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 1
    }
}
