package com.braranor.web_container.page

import androidx.appcompat.app.AppCompatActivity

/**
 * 拍照/录像页面（NATIVE_CAMERA_PAGE）
 */
class CameraActivity : AppCompatActivity()
