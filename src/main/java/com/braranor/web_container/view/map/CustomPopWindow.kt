/*
 * The builder collects content view, outside-touch dismissal, animation and size, and create turns
 * them into one focusable PopupWindow wrapped in CustomPopWindow, which shows and dismisses it.
 */
package com.braranor.web_container.view.map

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow

/**
 * 自定义 PopupWindow，通过 PopupWindowBuilder 构建
 */
class CustomPopWindow private constructor(private val popupWindow: PopupWindow) {

    fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int): CustomPopWindow {
        popupWindow.showAtLocation(parent, gravity, x, y)
        return this
    }

    fun dissmiss() {
        popupWindow.dismiss()
    }

    class PopupWindowBuilder(private val context: Context) {
        private var contentView: View? = null
        private var outsideTouchableDismiss = true
        /**
         * -1 means no animation was chosen, so create keeps the window's default.
         */
        private var animationStyle = -1
        /**
         * -2 is the platform WRAP_CONTENT value, so the window sizes to its content unless size is
         * called.
         */
        private var width = -2
        private var height = -2

        fun setView(view: View): PopupWindowBuilder {
            contentView = view
            return this
        }

        fun enableOutsideTouchableDissmiss(enable: Boolean): PopupWindowBuilder {
            outsideTouchableDismiss = enable
            return this
        }

        fun setAnimationStyle(style: Int): PopupWindowBuilder {
            animationStyle = style
            return this
        }

        fun size(width: Int, height: Int): PopupWindowBuilder {
            this.width = width
            this.height = height
            return this
        }

        fun create(): CustomPopWindow {
            // A missing content view becomes an empty View; the final true makes the window
            // focusable.
            val window = PopupWindow(contentView ?: View(context), width, height, true)
            if (animationStyle != -1) window.animationStyle = animationStyle
            window.isOutsideTouchable = outsideTouchableDismiss
            // ColorDrawable(0) is fully transparent, so only the content view is visible.
            window.setBackgroundDrawable(ColorDrawable(0))
            return CustomPopWindow(window)
        }
    }
}
