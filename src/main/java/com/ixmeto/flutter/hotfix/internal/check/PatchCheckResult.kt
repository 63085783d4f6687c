/*
 * Gson model of the patch-check reply; PatchChecker acts on it only when code is 200 and data is
 * present.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class PatchCheckResult(
    @SerializedName("data")
    val `data`: Data?,
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String
)
