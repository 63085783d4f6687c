/*
 * Sends events from native code to the page's script. loginNotify and signOutNotify do nothing, so
 * only webViewWillAppear reaches WebPageFragment.javaCallJs.
 */
package com.braranor.web_container.delegate

import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.JavaCallJsActions

/**
 * JavaCallJsDelegate
 *
 * Java调用js事件代理
 *
 * @property webPageFragment
 * @constructor
 */
class JavaCallJsDelegate  constructor(private val webPageFragment: WebPageFragment) :
    JavaCallJsActions {

    override fun loginNotify() {
        // 不做处理
    }

    override fun signOutNotify() {
        // 不做处理
    }

    /**
     * webView视图显示出来了
     *
     * @param inited Int 页面已初始化
     */
    override fun webViewWillAppear(inited: Int) {
        // For example, inited 1 is passed as the map {inited: 1}.
        webPageFragment.javaCallJs("webViewWillAppear", mapOf("inited" to inited))
    }
}
