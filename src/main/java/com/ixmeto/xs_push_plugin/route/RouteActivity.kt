package com.ixmeto.xs_push_plugin.route

import android.app.Activity
import android.os.Bundle
import com.ixmeto.xs_push_plugin.XsPushBridge
import com.ixmeto.xs_push_plugin.XsPushPlugin

/**
 * Opened by a vendor-channel notification click (the intent that generateIntentUri makes): starts the
 * main screen if it is not up yet, forwards the click to Dart, and finishes.
 */
class RouteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val msgId = intent.getIntExtra("msgId", 0)
        val pushType = intent.getIntExtra("pushType", 0)
        val payload = intent.getStringExtra("payload")
        if (!XsPushPlugin.MAIN_ACTIVITY_LAUNCHED) {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        }
        XsPushBridge.getInstance().onNotificationMessageClicked(null, msgId.toLong(), pushType, payload)
        finish()
    }
}
