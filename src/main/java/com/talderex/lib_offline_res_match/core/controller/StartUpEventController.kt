package com.talderex.lib_offline_res_match.core.controller

import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import com.talderex.lib_offline_res_match.util.ThreadPool

object StartUpEventController {

    /** Prepares the rebuilt HTML files in the background, then calls callback on that thread. */
    fun init(callback: () -> Unit) {
        ThreadPool.getInstance()?.execute {
            createTempHtmlFiles()
            callback()
        }
    }

    /** Rebuilds the HTML files of every installed package with the current JS and node config. */
    fun createTempHtmlFiles() {
        val packages = OfflinePkgSaveSpUtil.getSavedPackages()
        packages.forEach { HtmlFileRebuildUtil.rebuildPackageHtml(it) }
        TalderexLogUtil.logStartUpEvent("rebuilt the HTML files of $packages")
    }
}
