/*
 * Installs a downloaded patch zip. tryUpgrade unpacks the zip into a new timestamped directory
 * under hotFixUpgradeDir. doUpgrade then reads so_meta.txt and gets lib/libapp.so, taking it as
 * shipped for a full patch or building it by merging lib/libapp_patch.so onto baseLibAppSo with
 * BSPatch for a diff patch. It then checks that file's MD5 against the meta. On a match it stores
 * the patch directory, MD5, version and the report flag that UpgradeReporter reads, and it may
 * notify the Flutter side. tryUpgrade is synchronized, so installs run one at a time.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

import androidx.annotation.WorkerThread

import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin
import com.ixmeto.flutter.hotfix.utils.FileOperation
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.MD5
import com.ixmeto.flutter.hotfix.utils.SpUtil
import com.tencent.tinker.bsdiff.BSPatch
import com.ixmeto.flutter.hotfix.utils.createOrCleanDir
import com.ixmeto.flutter.hotfix.utils.isLegalFile

import java.io.File
import java.io.FileInputStream

object PatchUpgrade {

    private const val TAG = "PatchUpgrade"

    /**
     * tryUpgrade sets this to the file name, not the full path, of a zip that installed.
     */
    var candidatePatchZip = ""

    private fun doUpgrade(
        upgradeDir: File,
        install: String?,
        patchCode: Int?,
        upgradeStrategy: Int
    ): Boolean {
        val metaFilePath =
            upgradeDir.absolutePath + File.separator + "so_meta.txt"
        // A missing file or a file with no five-field line aborts here, before any so file is read
        // or written.
        val soMetaData = PatchMetaParser.parseSoMeta(File(metaFilePath))
        if (soMetaData == null) {
            Logger.e(TAG, "doUpgrade() -> parseSoMeta soMetaData is null!")
            return false
        }

        val upgradeFile = when (soMetaData.type) {
            SO_TYPE_FULL_PATCH -> {
                File(upgradeDir.absolutePath + File.separator + "lib" + File.separator + "libapp.so")
            }
            SO_TYPE_DIFF_PATCH -> {
                val oldFile = FileInputStream(XsHotFixStarter.baseLibAppSo)
                val patchFile =
                    FileInputStream(
                        upgradeDir.absolutePath + File.separator + "lib" + File.separator + "libapp_patch.so"
                    )
                val upgradeSoFile =
                    File(upgradeDir.absolutePath + File.separator + "lib" + File.separator + "libapp.so")
                // Removes any libapp.so unpacked from the zip, so the file checked later can only
                // be the merge output.
                if (upgradeSoFile.exists()) {
                    upgradeSoFile.delete()
                }
                val patchFastResult = BSPatch.patchFast(
                    oldFile,
                    patchFile,
                    upgradeSoFile
                )
                Logger.w(TAG, "doUpgrade() -> patchFastResult=$patchFastResult")
                // 1 means the diff patch was merged successfully
                if (patchFastResult != 1) {
                    // The MD5 check is skipped, and tryUpgrade then deletes the zip.
                    return false
                }
                upgradeSoFile
            }
            else -> {
                // Any type other than "full" or "diff" gives null, which the check below rejects.
                null
            }
        }
        if (upgradeFile == null || !isLegalFile(upgradeFile)) {
            Logger.e(TAG, "doUpgrade() -> $upgradeFile is not legal file!")
            return false
        }

        val upgradeSoMd5 = MD5.getMD5(upgradeFile)
        Logger.d(TAG, "doUpgrade() -> upgradeSoMd5=$upgradeSoMd5, metaMD5=${soMetaData.newSoMD5}")
        // This is a plain string comparison, so the letter case of the computed MD5 and of the
        // meta value must match.
        if (upgradeSoMd5 != null && upgradeSoMd5 == soMetaData.newSoMD5) {
            Logger.w(TAG, "========== upgrade successful ==========")
            SpUtil.setHotfixPatchPath(XsHotFixStarter.flutterApp, upgradeDir.absolutePath)
            SpUtil.setHotfixLibMD5(XsHotFixStarter.flutterApp, soMetaData.newSoMD5)
            // UpgradeReporter reads this flag into waitReport when that object is first
            // initialized.
            SpUtil.setUpgradeReportFlag(XsHotFixStarter.flutterApp, true)
            SpUtil.setHotfixPatchVersion(XsHotFixStarter.flutterApp, patchCode?.toString() ?: "")
            // Only strategies 0 and 2 send a message with the install text and strategy; any other
            // value, such as 1, sends nothing.
            if (upgradeStrategy == 0 || upgradeStrategy == 2) {
                XsHotfixPlugin.sendMessage(mapOf(
                    "install" to (install?:""),
                    "strategy" to upgradeStrategy
                ))
            }
            return true
        } else {
            Logger.e(TAG, "doUpgrade() -> md5 not match!")
        }
        return false
    }

    @Synchronized
    @WorkerThread
    fun tryUpgrade(patchZipFile: String, install: String?, patchCode: Int?, upgradeStrategy: Int) {
        Logger.w(TAG, "tryUpgrade() -> patchZipFile=$patchZipFile, patchCode=$patchCode, upgradeStrategy=$upgradeStrategy")
        try {
            if (!isLegalFile(patchZipFile)) {
                Logger.e(TAG, "tryUpgrade() -> $patchZipFile is not legal file!", true)
                return
            }

            // A millisecond timestamp gives each attempt its own directory, so earlier patch
            // directories are not overwritten.
            val upgradeDir =
                File("${XsHotFixStarter.hotFixUpgradeDir}${File.separator}${System.currentTimeMillis()}")
            createOrCleanDir(upgradeDir)
            // Existence is checked here because createOrCleanDir returns nothing to test.
            if (!upgradeDir.exists()) {
                Logger.e(TAG, "tryUpgrade() -> ${upgradeDir.absolutePath} not exists!", true)
                return
            }

            if (FileOperation.unZipFile(patchZipFile, upgradeDir.absolutePath)) {
                if (doUpgrade(upgradeDir, install, patchCode, upgradeStrategy)) {
                    candidatePatchZip = File(patchZipFile).name
                } else {
                    // A failed install deletes the zip; an unzip failure below keeps it.
                    Logger.w(TAG, "tryUpgrade() -> install failed, delete $patchZipFile", true)
                    File(patchZipFile).delete()
                }
            } else {
                Logger.e(TAG, "tryUpgrade() -> unZipFile $patchZipFile to ${upgradeDir.absolutePath} failed!", true)
            }
        } catch (e: Exception) {
            // Exceptions, such as a missing base library when opening streams for a diff patch,
            // are only logged; the caller gets no result.
            Logger.e(TAG, "tryUpgrade() -> exception=${e.message}", true)
        }
    }
}
