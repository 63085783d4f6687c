package com.talderex.lib_offline_res_match.core.util

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import java.io.File
import org.jsoup.Jsoup
import org.jsoup.nodes.DataNode
import org.jsoup.nodes.Element

/**
 * The HTML of a package is served rebuilt: the JS that init gave runs first in <head>, and the
 * <script> whose src contains the configured tag is replaced by an inline script with the
 * configured content.
 */
object HtmlFileRebuildUtil {

    private var jsCodeFunc: () -> String = { "" }
    private var replacedScriptTag = ""
    private var replaceContent = ""

    fun init(func: () -> String) {
        jsCodeFunc = func
    }

    fun initReplacedNodeConfig(tag: String, content: String) {
        replacedScriptTag = tag
        replaceContent = content
    }

    /** Writes the rebuilt copy of each HTML file of the package to tempFileSavePath/<name>/, at the same relative path. */
    fun rebuildPackageHtml(name: String) {
        val source = File(OfflinePkgSaveSpUtil.packageSavePath + name)
        val target = File(OfflinePkgSaveSpUtil.tempFileSavePath + name)
        FileUtils.delete(target)
        source.walk().filter { it.isFile && (it.extension.equals("html", true) || it.extension.equals("htm", true)) }
            .forEach { FileIOUtils.writeFileFromString(File(target, it.relativeTo(source).path), rebuild(it.readText())) }
    }

    private fun rebuild(html: String): String {
        val document = Jsoup.parse(html)
        document.outputSettings().prettyPrint(false)
        if (replacedScriptTag.isNotEmpty()) {
            document.getElementsByTag("script").filter { it.attr("src").contains(replacedScriptTag) }
                .forEach { it.replaceWith(Element("script").appendChild(DataNode(replaceContent))) }
        }
        val jsCode = jsCodeFunc()
        if (jsCode.isNotEmpty()) {
            document.head().prependChild(Element("script").appendChild(DataNode(jsCode)))
        }
        return document.outerHtml()
    }
}
