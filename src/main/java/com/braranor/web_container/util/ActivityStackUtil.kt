/*
 * Thin pass-through to the utility library's activity list, with no filtering.
 */
package com.braranor.web_container.util

import android.app.Activity
import com.blankj.utilcode.util.ActivityUtils

/**
 * 当前页面栈，栈顶在前
 */
object ActivityStackUtil {
    fun getCurrentStack(): List<Activity> = ActivityUtils.getActivityList()
}
