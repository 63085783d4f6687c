/*
 * Reports whether the app is in the foreground, meaning the screen is on and at least one activity
 * is started. It calls listener only when that combined state changes. A single tracker object
 * serves as the lifecycle callback that counts activity starts and stops, and also as the receiver
 * for screen on/off broadcasts. The remaining lifecycle callbacks go to a Proxy instance built
 * with NO_OP_HANDLER.
 */
package com.ixmeto.flutter.hotfix.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.lang.reflect.Proxy

/**
 * 应用进入前台/后台监听 (亮灭屏/切换Activity)
 */
internal class VisibilityTracker(private val listener: (Boolean) -> Unit) :
    Application.ActivityLifecycleCallbacks by (Proxy.newProxyInstance(
        Application.ActivityLifecycleCallbacks::class.java.classLoader,
        arrayOf(Application.ActivityLifecycleCallbacks::class.java),
        NO_OP_HANDLER
    ) as Application.ActivityLifecycleCallbacks),
    BroadcastReceiver() {
    private var startedActivityCount = 0
    private var hasVisibleActivities = false
    /**
     * Starts false, so the first visible state triggers a listener call while an initial invisible
     * state does not.
     */
    private var lastUpdate: Boolean = false
    /**
     * Assumes the screen is on until an ACTION_SCREEN_OFF broadcast arrives.
     */
    private var screenOn = true
    private fun updateVisible() {
        val currentVisible = screenOn && hasVisibleActivities
        if (currentVisible != lastUpdate) {
            lastUpdate = currentVisible
            listener(currentVisible)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivityCount += 1
        if (!hasVisibleActivities && startedActivityCount == 1) {
            hasVisibleActivities = true
            updateVisible()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivityCount > 0) startedActivityCount -= 1
        // A stop from a configuration change such as rotation keeps the app visible: the count
        // drops to 0, the recreated activity's start brings it back to 1, and no listener call
        // happens.
        if (hasVisibleActivities && startedActivityCount == 0 && !activity.isChangingConfigurations) {
            hasVisibleActivities = false
            updateVisible()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any action other than ACTION_SCREEN_OFF counts as screen on.
        screenOn = intent.action != Intent.ACTION_SCREEN_OFF
        updateVisible()
    }
}

internal fun Application.registerVisibilityListener(listener: (Boolean) -> Unit) {
    val tracker = VisibilityTracker(listener)
    registerActivityLifecycleCallbacks(tracker)
    val filter = IntentFilter()
    filter.addAction(Intent.ACTION_SCREEN_ON)
    filter.addAction(Intent.ACTION_SCREEN_OFF)
    registerReceiver(tracker, filter)
}
