/*
 * Builds the ReportData for an upgrade report from the app's package info, the device's primary
 * ABI and the current fixedLibAppMD5.
 */
package com.ixmeto.flutter.hotfix.internal.report

import android.os.Build

import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter

internal fun getUpgradeReport(): ReportData {
    // Uses longVersionCode on API 28+ and widens the int versionCode on older releases, so the
    // field is a Long either way.
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        XsHotFixStarter.packageInfo.longVersionCode
    } else {
        XsHotFixStarter.packageInfo.versionCode.toLong()
    }
    val abi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The first entry of SUPPORTED_ABIS is the preferred ABI; CPU_ABI covers releases before
        // Lollipop.
        Build.SUPPORTED_ABIS[0]
    } else {
        Build.CPU_ABI
    }
    return ReportData(
        packageName = XsHotFixStarter.flutterApp.packageName,
        versionName = XsHotFixStarter.packageInfo.versionName,
        versionCode = versionCode,
        abi = abi,
        currentVersion = XsHotFixStarter.fixedLibAppMD5
    )
}
