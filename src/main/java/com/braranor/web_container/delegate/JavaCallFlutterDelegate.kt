/*
 * Answers page requests for user info and login by handing them to a NativeSpecialAction that the
 * companion object shares across all instances. initSpecialActions must run first, because reading
 * the lateinit field earlier throws UninitializedPropertyAccessException. A later call replaces
 * the handler for every instance.
 */
package com.braranor.web_container.delegate

import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.JavaCallFlutterActions

/**
 * JavaCallFlutter协议
 *
 * @property webPageFragment
 * @constructor Create empty Java call flutter delegate
 */
class JavaCallFlutterDelegate constructor(private val webPageFragment: WebPageFragment) :
    JavaCallFlutterActions {

    companion object {
        private lateinit var nativeSpecialActions: NativeSpecialAction
        fun initSpecialActions(nativeSpecialActions: NativeSpecialAction) {
            this.nativeSpecialActions = nativeSpecialActions
        }
    }

    /**
     * 获取用户信息
     *
     * @param mapParams String
     * @return String
     */
    override fun getUserInfo(mapParams: String): String {
        // mapParams is ignored; the shared handler alone supplies the result.
        return nativeSpecialActions.getUserInfo()
    }

    /**
     * 需要登录
     *
     */
    override fun needLogin() {
        // Forwarded only while the fragment has a context; a detached fragment does nothing.
        webPageFragment.context?.let {
            nativeSpecialActions.needLogin()
        }
    }

    interface NativeSpecialAction {
        /**
         * 获取用户信息
         *
         * @return String
         */
        fun getUserInfo(): String

        /**
         * 需要登录
         *
         */
        fun needLogin()
    }

}
