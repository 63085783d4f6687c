/*
 * Three notifications toward the page; the last carries an inited integer.
 */
package com.braranor.web_container.inters

/**
 * Java call js协议
 */
interface JavaCallJsActions {
    fun loginNotify()

    fun signOutNotify()

    fun webViewWillAppear(inited: Int)
}
