/*
 * Creates a platform view whose TextView shows the creation arguments' toString, or nothing when
 * args is null; dispose is empty because the view holds nothing to release.
 */
package com.braranor.web_container.router

import android.content.Context
import android.view.View
import android.widget.TextView
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 测试用的原生视图 "plugins.test/view"：一个显示创建参数的 TextView
 */
class TextPlatformViewFactory(codec: MessageCodec<Any>) : PlatformViewFactory(codec) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val textView = TextView(context)
        // The codec passed to the superclass decodes args before they reach create.
        textView.text = args?.toString() ?: ""
        return object : PlatformView {
            override fun getView(): View = textView

            override fun dispose() {
            }
        }
    }
}
