/*
 * Same two calls as JavaCallFlutterActions: a string user-info query and a login request.
 */
package com.braranor.web_container.inters

/**
 * Js call Flutter协议
 */
interface JsCallFlutterActions {
    fun getUserInfo(params: String): String

    fun needLogin()
}
