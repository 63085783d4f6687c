package com.braranor.web_container.page

import androidx.appcompat.app.AppCompatActivity

/**
 * 扫码页面（NATIVE_SCAN_QRCODE）
 */
class ScanQRcodeActivity : AppCompatActivity()
