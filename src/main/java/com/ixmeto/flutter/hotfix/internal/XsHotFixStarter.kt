/*
 * Prepares a downloaded Flutter patch to run in place of the bundled code at application startup.
 * init runs once per main process: it records package and application info, picks the service base
 * URL, locates the bundled libapp.so and the hotfix folders in internal storage, drops stored
 * patch info when the package's lastUpdateTime has changed, resolves the stored patch, and starts
 * XsHotFixEngine. start needs a successful init first; it points the Flutter shell at the patched
 * libapp.so and adds its assets.apk, or else resets the stored patch version. The fixed* fields
 * are written only inside this object and hold an empty string when no usable patch exists.
 */
package com.ixmeto.flutter.hotfix.internal

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.text.TextUtils
import com.ixmeto.flutter.hotfix.utils.BASE_URL
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.SpUtil
import com.ixmeto.flutter.hotfix.utils.addAssetPath
import com.ixmeto.flutter.hotfix.utils.getApplicationInfo
import com.ixmeto.flutter.hotfix.utils.isInMainProcess
import com.ixmeto.flutter.hotfix.utils.isLegalFile
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.File

object XsHotFixStarter {

    lateinit var packageInfo: PackageInfo

    @SuppressLint("StaticFieldLeak")
    lateinit var flutterApp: FlutterApplication
    lateinit var applicationInfo: ApplicationInfo

    lateinit var baseLibAppSo: String
    lateinit var baseLibAppMD5: String
    var fixedLibAppSo: String? = null
        private set
    var fixedLibAssets: String? = null
        private set
    var fixedLibAppMD5: String? = null
        private set

    /**
     * Returns an empty string until baseLibAppMD5 has been assigned (getCheckParams fills it
     * lazily), instead of throwing on the unset lateinit.
     */
    fun getBaseLibAppMD5Safety(): String =
        if (::baseLibAppMD5.isInitialized) baseLibAppMD5 else ""

    lateinit var hotFixRootDir: String
    lateinit var hotFixDownloadDir: String
    lateinit var hotFixUpgradeDir: String

    /**
     * Set only at the very end of a fully successful init; start reads it without taking the lock.
     */
    @Volatile
    private var initialized = false

    @Synchronized
    fun init(app: FlutterApplication) {
        // Assigned before the guard so that start can call isInMainProcess in any process where
        // init was called.
        this.flutterApp = app

        // The @Synchronized method plus this flag make repeated calls in the main process no-ops.
        if (!isInMainProcess(this.flutterApp) || initialized) {
            return
        }

        Logger.w(TAG, "========== welcome to xs-hotfix ==========")

        packageInfo = flutterApp.packageManager.getPackageInfo(flutterApp.packageName, 0)
        val appInfo = getApplicationInfo(app)
        // This early return and the libapp.so check below leave initialized false, so start later
        // skips patching.
        if (appInfo == null) {
            Logger.e(TAG, "init() -> get application failed, exit!", true)
            return
        }
        applicationInfo = appInfo

            // The stored release-environment flag selects between the release and test service
            // URLs.
            BASE_URL = if (SpUtil.isReleaseEnv(app)) {
                "https://hotfix-release.example/"
            }else{
                "https://hotfix-test.example/"
            }

        // Get libapp.so base in package
        baseLibAppSo = applicationInfo.nativeLibraryDir + File.separator + "libapp.so"
        if (!isLegalFile(baseLibAppSo)) {
            Logger.e(TAG, "init() -> libapp.so not found!", true)
            return
        }

        // Save hotfix files to internal storage
        hotFixRootDir = flutterApp.filesDir.absolutePath + File.separator + "hotfix"
        hotFixDownloadDir = hotFixRootDir + File.separator + "download"
        hotFixUpgradeDir = hotFixRootDir + File.separator + "upgrade"

        // A changed lastUpdateTime means the APK was reinstalled or upgraded, so a patch built
        // against the old bundled library is discarded.
        if (packageInfo.lastUpdateTime != SpUtil.getLastUpdateTime(flutterApp)) {
            Logger.w(TAG, "init() -> app has been updated, clear patch info!")

            SpUtil.setLastUpdateTime(flutterApp, packageInfo.lastUpdateTime)
            SpUtil.clearAllPatchInfo()
        }

        // Runs after the possible clearing, so it sees the cleared state.
        initPatchInfo()

        XsHotFixEngine.start(flutterApp)

        initialized = true
    }

    fun start(shellArgs: FlutterShellArgs) {
        if (initialized && isInMainProcess(this.flutterApp)) {
            Logger.w(
                TAG,
                "start() -> fixedLibAppSo=$fixedLibAppSo, fixedLibAssets=$fixedLibAssets, fixedLibAppMD5=$fixedLibAppMD5"
            )

            // Both conditions are needed: the patch file must exist and its MD5 must be known,
            // otherwise the bundled library is used.
            if (isLegalFile(fixedLibAppSo) && !TextUtils.isEmpty(fixedLibAppMD5)) {
                // Makes the engine load its AOT code from the patch instead of the library under
                // nativeLibraryDir.
                shellArgs.add("--aot-shared-library-name=$fixedLibAppSo")
                if (isLegalFile(fixedLibAssets)) {
                    addAssetPath(flutterApp, fixedLibAssets)
                }

                XsHotFixEngine.onPatchApply()
            } else {
                // With no usable patch, the stored patch version is emptied so it matches the
                // bundled code.
                SpUtil.setHotfixPatchVersion(flutterApp, "")
            }

            Logger.w(TAG, "start() -> shellArgs=${shellArgs.toArray().contentToString()}")
        } else {
            Logger.w(TAG, "start() -> not running in main process or not initialized, exit!")
        }
    }

    private fun initPatchInfo() {
        val hotFixPatchPath = SpUtil.getHotFixPatchPath(flutterApp)

        // No stored patch path: all fields become empty and the stored patch info is wiped.
        if (hotFixPatchPath.isNullOrEmpty()) {
            fixedLibAppSo = ""
            fixedLibAssets = ""
            fixedLibAppMD5 = ""

            SpUtil.clearAllPatchInfo()

            return
        }

        // check file exists
        var strFixedLibAppSo = hotFixPatchPath + File.separator + "lib" + File.separator + "libapp.so"
        // Expected patch layout is <patchPath>/lib/libapp.so plus an optional
        // <patchPath>/assets.apk.
        if (isLegalFile(strFixedLibAppSo)) {
            fixedLibAppSo = strFixedLibAppSo
            fixedLibAppMD5 = SpUtil.getHotFixLibMD5(flutterApp)

            strFixedLibAppSo = hotFixPatchPath + File.separator + "assets.apk"
            if (isLegalFile(strFixedLibAppSo)) {
                fixedLibAssets = strFixedLibAppSo
            } else {
                // The assets file is optional; the library patch is still used without it.
                fixedLibAssets = ""
            }
        } else {
            // A stored path whose libapp.so is gone is treated like having no patch at all.
            fixedLibAppSo = ""
            fixedLibAssets = ""
            fixedLibAppMD5 = ""

            SpUtil.clearAllPatchInfo()
        }
    }

    private const val TAG = "XsHotFixStarter"
}
