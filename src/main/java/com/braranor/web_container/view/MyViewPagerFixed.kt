/*
 * ViewPager whose touch handlers swallow IllegalArgumentException and report that event as not
 * handled.
 */
package com.braranor.web_container.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 图片缩放时 ViewPager 偶发 IllegalArgumentException（pointerIndex out of range），此处吞掉
 */
class MyViewPagerFixed : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // false tells the parent the event wasn't consumed; later events are processed
            // normally.
            false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
