/*
 * Launches an external scanner through the implicit SCAN action in QR mode and converts every
 * outcome into a string posted on the bus before the screen finishes.
 */
package com.braranor.web_container.page

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus

/**
 * 扫码页面（NATIVE_SCAN_QRCODE）：交给扫码应用（SCAN 意图）扫码，扫到的内容发到 on_scan_code_result，
 * 取消或没有扫码应用时发空串
 */
class ScanQRcodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // startActivityForResult throws ActivityNotFoundException when no installed app
            // handles the action, hence the empty-string fallback.
            startActivityForResult(Intent(ACTION_SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN)
        } catch (e: ActivityNotFoundException) {
            postResult("")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SCAN) return
        // Any non-OK result, or an OK one lacking SCAN_RESULT, becomes an empty string.
        postResult(if (resultCode == RESULT_OK) data?.getStringExtra("SCAN_RESULT") ?: "" else "")
    }

    private fun postResult(code: String) {
        LiveDataBus.get().getAliveOwnerChannel<String>("on_scan_code_result").postValue(code)
        finish()
    }

    companion object {
        private const val ACTION_SCAN = "com.google.zxing.client.android.SCAN"
        private const val REQUEST_SCAN = 1
    }
}
