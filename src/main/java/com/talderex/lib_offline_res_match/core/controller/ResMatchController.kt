package com.talderex.lib_offline_res_match.core.controller

import android.net.Uri
import android.webkit.MimeTypeMap
import com.talderex.lib_offline_res_match.bean.OfflineResBean
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds the local file for a URL. The first part of the URL's path names the package, the rest is
 * the file in it ("index.html" for a path ending in "/"), e.g. https://h5.example/shop/js/a.js is
 * js/a.js of package shop. HTML is served from its rebuilt copy when there is one.
 */
object ResMatchController {

    private val dynamicPages = ConcurrentHashMap<String, String>()

    /** From now on url answers with the HTML file at filePath. */
    fun registerDynamicPage(url: String, filePath: String) {
        dynamicPages[url] = filePath
    }

    fun findOfflineRes(url: String): OfflineResBean? {
        dynamicPages[url]?.let { return OfflineResBean(it, "text/html", "UTF-8") }
        var path = Uri.parse(url).path?.trimStart('/') ?: return null
        if (path.isEmpty() || path.endsWith("/")) path += "index.html"
        val name = path.substringBefore('/')
        if (OfflinePkgSaveSpUtil.getPackageVersion(name).isEmpty()) return null
        val file = File(OfflinePkgSaveSpUtil.packageSavePath + path)
        if (!file.isFile) return null
        val rebuilt = File(OfflinePkgSaveSpUtil.tempFileSavePath + path)
        val target = if (rebuilt.isFile) rebuilt else file
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        TalderexLogUtil.logResMatchEvent("$url -> ${target.absolutePath}")
        return OfflineResBean(target.absolutePath, mimeType, "UTF-8")
    }
}
