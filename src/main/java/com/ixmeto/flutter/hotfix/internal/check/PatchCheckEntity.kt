/*
 * Builds the patch-check request from state set by XsHotFixStarter.init and the plugin's
 * extraInfo, and defines the status and upgrade-strategy codes shared with the service.
 */
package com.ixmeto.flutter.hotfix.internal.check

import android.os.Build
import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin
import com.ixmeto.flutter.hotfix.utils.MD5
import com.ixmeto.flutter.hotfix.utils.SpUtil
import java.util.UUID

/**
 * [STATUS_UP_TO_DATE] -> 热更新补丁已是最新
 * [STATUS_UPDATE_DETECTED] -> 检测到有可用热更新补丁
 * [STATUS_PATCH_INVALID] -> 注意：热更新补丁无效，宿主App需及时更新
 */
const val STATUS_UP_TO_DATE = 0
const val STATUS_UPDATE_DETECTED = 1
const val STATUS_PATCH_INVALID = -1

/**
 * 静默更新
 */
const val UPGRADE_SILENT_STRATEGY = 1

/**
 * 可选更新
 */
const val UPGRADE_OPTIONAL_STRATEGY = 2

/**
 * 强制更新
 */
const val UPGRADE_FORCE_STRATEGY = 0

/**
 * Returns null until the plugin has set extraInfo; it expects init to have succeeded and runs off
 * the main thread because hashing the bundled library is file I/O.
 */
@WorkerThread
fun getCheckParams(): PatchCheckParams? {
    if (XsHotfixPlugin.extraInfo == null) {
        return null
    }

    // longVersionCode exists from API 28; older devices use the int versionCode widened to Long.
    val vcode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        XsHotFixStarter.packageInfo.longVersionCode
    } else {
        XsHotFixStarter.packageInfo.versionCode.toLong()
    }

    // The first entry of SUPPORTED_ABIS is the device's preferred ABI.
    val abi = if (Build.VERSION.SDK_INT >= 21) {
        Build.SUPPORTED_ABIS[0]
    } else {
        Build.CPU_ABI
    }

    // The MD5 is computed on the first call and cached in XsHotFixStarter for later calls.
    if (TextUtils.isEmpty(XsHotFixStarter.baseLibAppMD5)) {
        XsHotFixStarter.baseLibAppMD5 = MD5.getMD5(XsHotFixStarter.baseLibAppSo)
    }

    // 仅在已应用补丁时上报设备 UUID
    var uuid: String? = ""
    // uuid stays empty unless a patch is applied; a generated UUID is saved so the device reports
    // the same id on later launches.
    if (!TextUtils.isEmpty(XsHotFixStarter.fixedLibAppMD5) && XsHotfixPlugin.extraInfo != null) {
        uuid = SpUtil.getUUID(XsHotFixStarter.flutterApp)
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()
            SpUtil.setUUID(XsHotFixStarter.flutterApp, uuid)
        }
    }

    // baseVersion carries the bundled library's MD5 and currentVersion the applied patch's MD5.
    return PatchCheckParams(
        XsHotFixStarter.flutterApp.packageName,
        XsHotFixStarter.packageInfo.versionName,
        vcode,
        abi,
        XsHotFixStarter.baseLibAppMD5,
        XsHotFixStarter.fixedLibAppMD5,
        Payload(
            Build.BRAND,
            Build.MODEL,
            Build.VERSION.SDK_INT,
            XsHotfixPlugin.extraInfo
        ),
        uuid
    )
}
