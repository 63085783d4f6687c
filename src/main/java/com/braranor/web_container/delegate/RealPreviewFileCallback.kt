/*
 * Logs the result value that QbSdk.openFileReader passes back after a file preview.
 */
package com.braranor.web_container.delegate

import android.util.Log

import com.tencent.smtt.sdk.ValueCallback

object RealPreviewFileCallback : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {
        Log.d("openLocalFileTag", "callbackCode->$s")
    }
}
