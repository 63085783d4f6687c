/*
 * A RelativeLayout that inflates the dialog_progress layout into itself from every constructor and
 * offers setters for the loading message text and for visibility.
 */
package com.braranor.web_container.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.webcontainer.ui.res.IdRes
import app.webcontainer.ui.res.LayoutRes

class LoadingProgress : RelativeLayout {
    private lateinit var tvLoading: TextView
    private lateinit var mView: View

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initView()
    }

    private fun initView() {
        // With attachToRoot true, inflate returns the root, so mView is this layout itself and
        // setViewVisibility shows or hides the whole widget.
        mView = LayoutInflater.from(context).inflate(LayoutRes.dialog_progress, this, true)
        tvLoading = mView.findViewById(IdRes.loading_message)
    }

    fun setLoadingMessage(msg: String) {
        tvLoading.text = msg
    }

    fun setViewVisibility(visibility: Int) {
        mView.visibility = visibility
    }
}
