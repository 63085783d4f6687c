/*
 * Each getter forwards to the generated R.layout constant on every access, holding no state.
 */
package app.webcontainer.ui.res

import com.braranor.web_container.R

/**
 * 布局id（R.layout 的别名）
 */
object LayoutRes {
    val dialog_progress get() = R.layout.dialog_progress
    val list_item_open_map get() = R.layout.list_item_open_map
}
