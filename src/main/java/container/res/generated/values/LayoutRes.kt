/*
 * Exposes R.layout.activity_map through a getter that reads the generated id on each access.
 */
package container.res.generated.values

import com.braranor.web_container.R

/**
 * 布局id（R.layout 的别名）
 */
object LayoutRes {
    val activity_map get() = R.layout.activity_map
}
