package com.ixmeto.xs_webview_plugin.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads what the Dart side saved with the shared_preferences plugin: its file is
 * "FlutterSharedPreferences" and its keys carry the "flutter." prefix.
 */
object PreferenceUtils {

    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }
}
