package com.braranor.web_container.page

/**
 * 拍照/录像页面的跳转参数
 */
data class CameraBean(val type: String, val videoMaxSecond: Int, val quality: String)
