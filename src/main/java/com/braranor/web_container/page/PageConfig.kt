/*
 * Process-wide mutable slots, null until the host app assigns them.
 */
package com.braranor.web_container.page

/**
 * 宿主App设置的页面：主页面与启动页
 */
object PageConfig {
    var mainActivityClz: Class<*>? = null

    var splashActivity: Class<*>? = null
}
