/*
 * Contract with a string-in, string-out user-info call and a login request.
 */
package com.braranor.web_container.inters

/**
 * Java call Flutter协议
 */
interface JavaCallFlutterActions {
    fun getUserInfo(mapParams: String): String

    fun needLogin()
}
