/*
 * Each property re-reads its generated R.id value on access, caching nothing.
 */
package app.webcontainer.ui.res

import com.braranor.web_container.R

/**
 * 控件id（R.id 的别名）
 */
object IdRes {
    val loading_message get() = R.id.loading_message
    val text_content get() = R.id.text_content
    val v_line get() = R.id.v_line
}
