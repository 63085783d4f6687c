/*
 * Checks that a ZTitleBarLayout placed into an activity's content ends up with 10dp padding on its
 * left and bottom, and with 10dp plus the status bar height on top.
 */
package com.ixmeto.commlib.view

import android.app.Activity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZTitleBarLayoutTest {
    @Test
    fun attachedBarIsPaddedBelowTheStatusBar() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = ZTitleBarLayout(activity)
        // This 1px padding is expected to be replaced, not added to, once the bar is attached.
        bar.setPadding(1, 1, 1, 1)
        activity.setContentView(bar)
        val padding = ConvertUtils.dp2px(10f)
        assertEquals(padding, bar.paddingLeft)
        assertEquals(padding, bar.paddingBottom)
        assertEquals(BarUtils.getStatusBarHeight() + padding, bar.paddingTop)
    }
}
