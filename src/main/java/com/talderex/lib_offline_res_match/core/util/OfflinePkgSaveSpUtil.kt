package com.talderex.lib_offline_res_match.core.util

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.FileUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import java.io.File

/**
 * Where the packages of the current environment live, and which of them are installed: the
 * SharedPreferences file of the environment maps each installed package's name to its version.
 */
object OfflinePkgSaveSpUtil {

    private var envFunc: () -> String = { "default" }

    fun init(func: () -> String) {
        envFunc = func
    }

    private val rootFolder: String
        get() = ContextDep.context().filesDir.absolutePath + "/offline_res"

    /** The unzipped packages, one folder each, ends with "/". */
    val packageSavePath: String
        get() = rootFolder + "/" + envFunc() + "/packages/"

    /** Rebuilt and dynamic HTML files, ends with "/". */
    val tempFileSavePath: String
        get() = rootFolder + "/" + envFunc() + "/temp/"

    fun getExactLogSaveFolder(): String = "$rootFolder/log"

    private fun sp(): SharedPreferences =
        ContextDep.context().getSharedPreferences("offline_pkg_" + envFunc(), Context.MODE_PRIVATE)

    /** The installed version of the package, "" when it is not installed. */
    fun getPackageVersion(name: String): String =
        if (File(packageSavePath + name).isDirectory) sp().getString(name, "") ?: "" else ""

    fun savePackageVersion(name: String, version: String) {
        sp().edit().putString(name, version).commit()
    }

    /** Forgets the package and deletes its folder and its rebuilt files. */
    fun removePackage(name: String) {
        sp().edit().remove(name).commit()
        FileUtils.delete(packageSavePath + name)
        FileUtils.delete(tempFileSavePath + name)
    }

    /** The names of the installed packages. */
    fun getSavedPackages(): List<String> = sp().all.keys.filter { getPackageVersion(it).isNotEmpty() }.sorted()
}
