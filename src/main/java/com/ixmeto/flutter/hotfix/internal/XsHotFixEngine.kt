/*
 * Coordinates patch handling. start stores the application, registers a visibility listener, and
 * queues prepare on a single-thread executor that also runs every check and report in order.
 * prepare creates the root directory, empties the download directory, prunes the upgrade
 * directory, records the base library MD5 and marks the engine ready. checkUpdate does nothing
 * before that. Afterwards it queues a PatchChecker check and, once onPatchApply has flagged a
 * running patch, any waiting upgrade report.
 */
package com.ixmeto.flutter.hotfix.internal

import android.annotation.SuppressLint
import android.text.TextUtils
import com.ixmeto.flutter.hotfix.internal.check.PatchChecker
import com.ixmeto.flutter.hotfix.internal.report.UpgradeReporter
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.MD5
import com.ixmeto.flutter.hotfix.utils.SpUtil
import com.ixmeto.flutter.hotfix.utils.createOrCleanDir
import com.ixmeto.flutter.hotfix.utils.createOrExistsDir
import com.ixmeto.flutter.hotfix.utils.deleteDir
import com.ixmeto.flutter.hotfix.utils.registerVisibilityListener
import io.flutter.app.FlutterApplication
import java.io.File
import java.util.concurrent.Executors

object XsHotFixEngine {

    const val TAG = "XsHotFixEngine"

    /**
     * Set by prepare on the executor thread and read by checkUpdate on callers' threads, hence
     * volatile.
     */
    @Volatile
    private var isReady = false

    @Volatile
    private var isPatchRunning = false

    @SuppressLint("StaticFieldLeak")
    private lateinit var application: FlutterApplication

    /**
     * Its one thread runs prepare, checks and reports in submission order, so they never overlap.
     */
    private val serialExecutor = Executors.newSingleThreadExecutor()

    internal var isNeedStartDaemon = true

    fun start(application: FlutterApplication) {
        this.application = application
        // 监听前后台切换
        this.application.registerVisibilityListener { visible ->
            Logger.d(TAG, "visible change -> visible=$visible")
            if (visible) {
                // Cleared on the first visible event, so the daemon service is started once per
                // process.
                if (isNeedStartDaemon) {
                    isNeedStartDaemon = false
                    DaemonService.start()
                }
                // Every return to the foreground requests a check; before prepare finishes, the
                // isReady guard drops it.
                checkUpdate(true)
            }
        }
        serialExecutor.execute {
            prepare()
        }
    }

    private fun prepare() {
        // A second start queues prepare again; this guard makes the repeat a no-op.
        if (isReady) {
            return
        }
        // 创建目录
        createOrExistsDir(XsHotFixStarter.hotFixRootDir)
        createOrCleanDir(File(XsHotFixStarter.hotFixDownloadDir))
        // 补丁热启，需要清理已安装的补丁(网络下载的补丁会删除，已安装的补丁会保留)目录
        if (TextUtils.isEmpty(XsHotFixStarter.fixedLibAppSo)) {
            createOrCleanDir(File(XsHotFixStarter.hotFixUpgradeDir))
        } else {
            // 获取已安装的补丁库路径
            val fixedLibAppPath: String? = SpUtil.getHotFixPatchPath(XsHotFixStarter.flutterApp)
            File(XsHotFixStarter.hotFixUpgradeDir).listFiles()?.run {
                for (i in indices) {
                    if (this[i].absolutePath != fixedLibAppPath) {
                        Logger.w(TAG, "prepare() -> deleteDir: ${this[i].name}")
                        deleteDir(this[i])
                    }
                }
            }
        }
        XsHotFixStarter.baseLibAppMD5 = MD5.getMD5(XsHotFixStarter.baseLibAppSo)
        Logger.w(TAG, "prepare() -> baseLibAppMD5=${XsHotFixStarter.baseLibAppMD5}, fixedLibAppMD5=${XsHotFixStarter.fixedLibAppMD5}")
        isReady = true
    }

    /**
     * @param isStartDaemon 是否启动守护
     */
    fun checkUpdate(isStartDaemon: Boolean = false) {
        if (!isReady) {
            Logger.d(TAG, "checkUpdate() -> XsHotFixEngine not ready!")
            return
        }
        serialExecutor.execute {
            PatchChecker.startCheck(isStartDaemon)
            // 如果已在补丁启动流程中，需要检查上报任务
            if (isPatchRunning && UpgradeReporter.waitReport) {
                UpgradeReporter.reportUpgrade()
            }
        }
    }

    fun onPatchApply() {
        // Set before queuing, so later checkUpdate runs also send any report that is still
        // waiting.
        isPatchRunning = true
        if (UpgradeReporter.waitReport) {
            serialExecutor.execute {
                UpgradeReporter.reportUpgrade()
            }
        }
    }
}
