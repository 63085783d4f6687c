/*
 * A ConstraintLayout that, each time it is attached, sets 10dp padding on the left, right and
 * bottom, and sets its top padding to the status-bar height plus that same 10dp.
 */
package com.ixmeto.commlib.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils

class ZTitleBarLayout : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) :
            super(context, attributeSet, defStyleAttr)

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attributeSet, defStyleAttr, defStyleRes)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val padding = ConvertUtils.dp2px(10f)
        // The top uses the same base value, with the status-bar height added.
        val topPadding = BarUtils.getStatusBarHeight() + padding
        // setPadding replaces the previous values, so repeated attaches do not stack; at density 3
        // with a 72px status bar, this gives 30, 102, 30, 30.
        setPadding(padding, topPadding, padding, padding)
        Log.d("onSizeChanged", "here")
    }
}
