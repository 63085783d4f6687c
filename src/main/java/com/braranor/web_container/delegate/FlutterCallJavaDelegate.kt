/*
 * Forwards login and sign-out events to the page's script through WebPageFragment.javaCallJs, each
 * with an empty parameter map. It keeps no state of its own.
 */
package com.braranor.web_container.delegate

import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.FlutterCallJavaActions

/**
 * FlutterCallJavaDelegate
 *
 * Flutter调用Java代理
 *
 * @property webPageFragment
 * @constructor
 */
class FlutterCallJavaDelegate constructor(private val webPageFragment: WebPageFragment) :
    FlutterCallJavaActions {
    /**
     * 登录通知
     *
     */
    override fun loginNotify() {
        webPageFragment.javaCallJs("loginNotify", mapOf())
    }

    /**
     * 登出通知
     *
     */
    override fun signOutNotify() {
        webPageFragment.javaCallJs("signOutNotify", mapOf())
    }
}
