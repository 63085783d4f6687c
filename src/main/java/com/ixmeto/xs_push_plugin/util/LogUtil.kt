/*
 * Logs error and debug messages under the shared Config.TAG tag.
 */
package com.ixmeto.xs_push_plugin.util

import android.util.Log
import com.ixmeto.xs_push_plugin.Config

object LogUtil {

    fun e(msg: String) {
        Log.e(Config.TAG, msg)
    }

    fun d(msg: String) {
        Log.d(Config.TAG, msg)
    }
}
