/*
 * Exposes view ids as getters that read R.id on each access; NativePagesTest finds the map
 * screen's list and rows through them.
 */
package container.res.generated.values

import com.braranor.web_container.R

/**
 * 控件id（R.id 的别名）
 */
object IdRes {
    val mapView get() = R.id.mapView
    val etSearch get() = R.id.etSearch
    val progressBar get() = R.id.progressBar
    val rvPoi get() = R.id.rvPoi
    val text_title get() = R.id.text_title
    val text_title_sub get() = R.id.text_title_sub
    val ll_item_main get() = R.id.ll_item_main
}
