package com.braranor.web_container.core

/**
 * 网页容器样式，value 与 Flutter openPage 的 style、网页 setPageStyle 的 type 对应
 */
enum class WebPageStyle(val value: Int) {
    // 通用带导航栏
    NAVIGATION(0),

    // 小程序样式
    MINI_PROGRAM(1),

    // 全屏，没有任何原生view
    FULL_SCREEN(2),

    // 全屏，内容留出状态栏高度
    STATUE_BAR_PADDING(3)
}
