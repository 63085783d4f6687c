/*
 * Gson model of an upgrade report: app identity, version code, primary ABI and currentVersion,
 * which carries XsHotFixStarter.fixedLibAppMD5 and may be null.
 */
package com.ixmeto.flutter.hotfix.internal.report

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ReportData(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("versionName")
    val versionName: String,
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("abi")
    val abi: String,
    @SerializedName("currentVersion")
    val currentVersion: String?
)
