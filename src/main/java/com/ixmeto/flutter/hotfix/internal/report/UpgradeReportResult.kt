/*
 * Gson model of the server's reply to an upgrade report, with a numeric code and a message.
 */
package com.ixmeto.flutter.hotfix.internal.report

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class UpgradeReportResult(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String
)
