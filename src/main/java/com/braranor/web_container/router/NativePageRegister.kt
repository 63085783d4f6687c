/*
 * Maps native page tags to the activity class and runtime permissions that PageRouter needs to
 * open them. The table is filled once in the init block and keyed by each PrePageName constant's
 * name string, so a lookup with "NATIVE_CAMERA_PAGE" returns the camera entry.
 */
package com.braranor.web_container.router

import android.Manifest
import com.braranor.web_container.page.CameraActivity
import com.braranor.web_container.page.NativePlayVideoActivity
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.page.ScanQRcodeActivity
import com.braranor.web_container.page.map.MapActivity

/***
 *
 * 原生page注册器
 *
 */
object NativePageRegister {
    private val map = mutableMapOf<String, PagePkg>()

    enum class PrePageName {
        NATIVE_WEB_VIEW,
        NATIVE_CAMERA_PAGE,
        NATIVE_SCAN_QRCODE,
        NATIVE_PLAY_VIDEO,
        NATIVE_MAP_SELECTED_POINT
    }

    /**
     * Private, so the registry holds only the entries added in the init block.
     */
    private fun reg(name: PrePageName, pkg: PagePkg) {
        map[name.name] = pkg
    }

    fun get(key: String): PagePkg? = map[key]

    init {
        // 网页 载体
        reg(PrePageName.NATIVE_WEB_VIEW, PagePkg(NativeWebViewActivity::class.java))
        // Only the camera page declares permissions, and PageRouter requests all three before
        // starting it.
        reg(
            PrePageName.NATIVE_CAMERA_PAGE,
            PagePkg(
                CameraActivity::class.java,
                listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                )
            )
        )
        reg(PrePageName.NATIVE_SCAN_QRCODE, PagePkg(ScanQRcodeActivity::class.java))
        reg(PrePageName.NATIVE_PLAY_VIDEO, PagePkg(NativePlayVideoActivity::class.java))
        reg(
            PrePageName.NATIVE_MAP_SELECTED_POINT,
            PagePkg(MapActivity::class.java)
        )
    }
}
