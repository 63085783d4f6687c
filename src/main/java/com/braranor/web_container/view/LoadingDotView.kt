/*
 * Cycles the view's text through the dots strings while it is attached to a window. Attaching
 * builds and starts an endless animator whose integer value indexes dots, and detaching cancels
 * and drops that animator.
 */
package com.braranor.web_container.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class LoadingDotView : AppCompatTextView {
    /**
     * The animator's value runs from 0 to 4, so this array needs five entries, and it is empty at
     * both ends.
     */
    private val dots = arrayOf("", ".", "..", "...", "")
    private var anim: ValueAnimator? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    private fun cancelAnim() {
        anim?.apply {
            cancel()
            // Clearing the reference means the next attach builds a new animator instead of
            // restarting this one.
            anim = null
        }
    }

    private fun startAnim() {
        // The animator is created once and reused on later attaches
        if (anim == null) {
            anim = ValueAnimator.ofInt(0, 4).apply {
                duration = 1500
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { animation -> text = dots[animation.animatedValue as Int] }
            }
        }
        // The assertion holds because the branch above assigns anim whenever it was null.
        anim!!.start()
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnim()
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnim()
    }
}
