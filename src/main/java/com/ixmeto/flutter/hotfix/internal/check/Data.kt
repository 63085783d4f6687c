/*
 * Holds one patch-check result that Gson maps from JSON by the SerializedName keys; @Keep stops
 * shrinking from renaming or removing the fields reflection depends on.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Data(
    @SerializedName("status") val status: Int,
    @SerializedName("silentUpgrade") val silentUpgrade: Int,
    @SerializedName("url") val url: String?,
    @SerializedName("desc") val desc: String?,
    @SerializedName("md5") val md5: String?,
    @SerializedName("baseVersion") val baseVersion: String?,
    @SerializedName("currentVersion") val currentVersion: String?,
    @SerializedName("patchCode") val patchCode: Int?
)
