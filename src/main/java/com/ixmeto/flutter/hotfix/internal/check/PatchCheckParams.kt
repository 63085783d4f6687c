/*
 * Request body serialized by Gson under the SerializedName keys; getCheckParams fills baseVersion
 * with the bundled libapp.so MD5 and currentVersion with the applied patch's MD5.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PatchCheckParams(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("versionName") val versionName: String,
    @SerializedName("versionCode") val versionCode: Long,
    @SerializedName("abi") val abi: String,
    @SerializedName("baseVersion") val baseVersion: String,
    @SerializedName("currentVersion") val currentVersion: String?,
    @SerializedName("payload") val payload: Payload,
    @SerializedName("uuid") val uuid: String?
)
