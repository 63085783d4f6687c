package com.talderex.lib_offline_res_match.core.controller

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.ZipUtils
import com.talderex.lib_offline_res_match.bean.OfflinePackageBean
import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.util.ThreadPool
import java.io.File

/**
 * Brings the app's offline packages up to date with the offline-package back end. A package whose
 * version is the installed one is not downloaded again; a new or changed one is downloaded, must
 * match the listed MD5, and replaces the installed one.
 */
object ResUpdateController {

    private var appPackageNameFunc: () -> String = { AppUtils.getAppPackageName() }

    /** func gives the app id that the back end lists packages for. */
    fun initAppPackageNameFunc(func: () -> String) {
        appPackageNameFunc = func
    }

    /** The names of the installed packages of the current environment. */
    fun showOfflinePackageBean(): List<String> = OfflinePkgSaveSpUtil.getSavedPackages()

    /** Updates in the background; callback(all updated, what happened) runs on that thread. */
    fun requestNetRes(callback: (Boolean, String) -> Unit) {
        update(false, callback)
    }

    /** As requestNetRes, and the open pages of a package being updated show the progress and reload after it. */
    fun requestNetResViaFlutter(callback: (Boolean, String) -> Unit) {
        update(true, callback)
    }

    private fun update(notifyPages: Boolean, callback: (Boolean, String) -> Unit) {
        ThreadPool.getInstance()?.execute {
            val packages = try {
                OfflineUpdateHttpUtil.requestPackageList(appPackageNameFunc())
            } catch (e: Exception) {
                TalderexLogUtil.logResUpdateEvent("package list failed: $e")
                callback(false, "package list failed: $e")
                return@execute
            }
            val updated = ArrayList<String>()
            val unchanged = ArrayList<String>()
            val failed = ArrayList<String>()
            for (bean in packages) {
                if (bean.version == OfflinePkgSaveSpUtil.getPackageVersion(bean.name)) {
                    unchanged.add(bean.name)
                    continue
                }
                LiveDataBus.get().getDefaultChannel<Any>("res_update_prompt").postValue(bean.name)
                val error = install(bean) { progress ->
                    if (notifyPages) refresh(true, bean.name, "$progress%")
                }
                if (notifyPages) refresh(false, bean.name, "100%")
                if (error == null) updated.add(bean.name) else failed.add(bean.name + ": " + error)
            }
            val message = "updated $updated, unchanged $unchanged" + if (failed.isEmpty()) "" else ", failed $failed"
            TalderexLogUtil.logResUpdateEvent(message)
            callback(failed.isEmpty(), message)
        }
    }

    /** Set on the main thread one by one: postValue would keep only the last of quick posts. */
    private fun refresh(statue: Boolean, name: String, progress: String) {
        Handler(Looper.getMainLooper()).post {
            LiveDataBus.get().getDefaultChannel<Any>("web_fragment_loading_toggle").value = RefreshBean(statue, "/$name/", progress)
        }
    }

    /** Downloads, checks and unzips the package; the error, or null when it is installed. */
    private fun install(bean: OfflinePackageBean, onProgress: (Int) -> Unit): String? {
        val zip = File(OfflinePkgSaveSpUtil.packageSavePath + bean.name + ".zip")
        try {
            OfflineUpdateHttpUtil.downloadFile(bean.url, zip, onProgress)
            val md5 = EncryptUtils.encryptMD5File2String(zip)
            if (!md5.equals(bean.md5, true)) {
                TalderexLogUtil.logResUpdateEvent("${bean.name}: md5 mismatch, got $md5, listed ${bean.md5}")
                return "md5 mismatch"
            }
            OfflinePkgSaveSpUtil.removePackage(bean.name)
            ZipUtils.unzipFile(zip, File(OfflinePkgSaveSpUtil.packageSavePath + bean.name)) ?: return "unzip failed"
            HtmlFileRebuildUtil.rebuildPackageHtml(bean.name)
            OfflinePkgSaveSpUtil.savePackageVersion(bean.name, bean.version)
            TalderexLogUtil.logResUpdateEvent("${bean.name}: installed version ${bean.version}")
            return null
        } catch (e: Exception) {
            TalderexLogUtil.logResUpdateEvent("${bean.name}: $e")
            return e.toString()
        } finally {
            zip.delete()
        }
    }
}
