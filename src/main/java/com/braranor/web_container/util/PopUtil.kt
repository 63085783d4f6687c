/*
 * Shows modal dialogs that settle a web page's JavaScript alert, confirm and prompt through the
 * given result. doPop offers one confirm button. doPop2 adds cancel. doPop3 adds a text field
 * whose contents are confirmed. Dialogs are not cancelable, so only a button resolves the result.
 * When the activity is null, finishing or destroyed, nothing is shown and the result stays
 * unresolved.
 */
package com.braranor.web_container.util

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult

object PopUtil {
    private fun check(activity: Activity?) =
        activity == null || activity.isFinishing || activity.isDestroyed

    fun doPop(activity: Activity?, message: String?, result: JsResult) {
        if (check(activity)) return

        // The throw cannot fire after check returns false; it only narrows the type to non-null.
        AlertDialog.Builder(activity ?: throw NullPointerException())
            .setTitle("")
            .setMessage(message)
            .setPositiveButton("确定") { _, _ -> result.confirm() }
            .setCancelable(false)
            .create()
            .show()
    }

    fun doPop2(activity: Activity?, message: String?, result: JsResult) {
        if (check(activity)) return

        AlertDialog.Builder(activity ?: throw NullPointerException())
            .setTitle("")
            .setMessage(message)
            .setPositiveButton("确定") { _, _ -> result.confirm() }
            .setNegativeButton("取消") { _, _ -> result.cancel() }
            .setCancelable(false)
            .create()
            .show()
    }

    fun doPop3(activity: Activity?, message: String?, result: JsPromptResult) {
        if (check(activity)) return

        val editText = EditText(activity)
        AlertDialog.Builder(activity ?: throw NullPointerException())
            .setTitle("")
            .setMessage(message)
            .setView(editText)
            .setPositiveButton("确定") { _, _ -> result.confirm(editText.text.toString()) }
            .setNegativeButton("取消") { _, _ -> result.cancel() }
            .setCancelable(false)
            .create()
            .show()
    }
}
