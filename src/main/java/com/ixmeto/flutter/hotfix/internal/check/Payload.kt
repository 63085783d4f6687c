/*
 * Gson model of device facts (brand, model, Android SDK level) plus an extra value serialized as
 * it stands.
 */
package com.ixmeto.flutter.hotfix.internal.check

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class Payload(
    @SerializedName("brand")
    val brand: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("androidVersion")
    val androidVersion: Int,
    @SerializedName("extra")
    val extra: Any?
)
