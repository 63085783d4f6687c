package com.braranor.web_container.inters

/**
 * Flutter call java协议
 */
interface FlutterCallJavaActions {
    fun loginNotify()

    fun signOutNotify()
}
