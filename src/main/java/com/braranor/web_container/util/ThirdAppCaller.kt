/*
 * Launches another installed app in several ways. checkAndOpen first confirms installation through
 * getPackageInfo. openPackage then finds the package's launcher activity by scanning launcher
 * intents and starts it from a context created for that package. call1 starts a fixed component
 * directly, call2 uses the package manager's launch intent, and call3 fires an implicit intent
 * resolved by data URI. Each adds a "tag" extra naming its route.
 */
package com.braranor.web_container.util

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils

object ThirdAppCaller {
    private const val testAppPackageName = "com.example.demouser.evolutionpro"
    private const val testAppLauncher = "com.example.demouser.evolutionpro.ui.MainActivity"

    @SuppressLint("WrongConstant")
    private fun getAppOpenIntentByPackageName(context: Context, packageName: String): Intent? { //packageName参数用于筛选要查找应用的包名
        var mainAct: String? = null
        val pkgMag: PackageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = 0x10200000
        val list = pkgMag.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES)
        for (i in list.indices) {
            val info = list[i] //遍历，找到包名对应的应用信息（包名+类名）的resolveInfo对象
            if (info.activityInfo.packageName == packageName) {
                mainAct = info.activityInfo.name
                break
            }
        }
        if (TextUtils.isEmpty(mainAct)) {
            return null
        }
        // The query intent is reused and pointed at the found class, so its category and flags
        // carry over.
        intent.setComponent(ComponentName(packageName, mainAct!!))
        intent.putExtra("tag", "完整思路跳转")
        return intent
    }

    private fun getPackageContext(context: Context, packageName: String): Context? {
        var pkgContext: Context? = context
        // The caller's own package reuses the given context. Any other package gets a created
        // context, or null if the package is not found.
        if (context.packageName == packageName) {
            return pkgContext
        }
        pkgContext = try {
            context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        return pkgContext
    }

    private fun judgeAppInstalled(context: Context, packageName: String): Boolean {
        var pi: PackageInfo? = null
        try {
            pi = context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // getPackageInfo throws for a missing package, so pi stays null only in that case.
        return pi != null //能拿到包信息，不为空就代表安装了应用
    }

    private fun openPackage(context: Context, packageName: String): Boolean {
        val packCon = getPackageContext(context, packageName)
        val resultIntent = getAppOpenIntentByPackageName(context, packageName)
        // Both a package context and a launch intent are needed. The boolean reports whether a
        // start was attempted, and checkAndOpen ignores it.
        if (packCon != null && resultIntent != null) {
            packCon.startActivity(resultIntent)
            return true
        }
        return false
    }

    fun call1(context: Context) {
        // Unlike call2 and call3, this intent sets no flags.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            component = ComponentName(testAppPackageName, testAppLauncher)
            putExtra("tag", "call1")
        }
        context.startActivity(intent)
    }

    fun call2(context: Context) {
        // If the package has no launch intent, apply is skipped and nothing starts.
        context.packageManager.getLaunchIntentForPackage(testAppPackageName)
            ?.apply {
                putExtra("tag", "call2")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(this)
            }
    }

    fun call3(context: Context) {
        val intent = Intent().apply {
            // No package or component is set, so the system picks the target by the URI's scheme
            // and host.
            data = Uri.parse("csd://pull.csd.demo/cyn?type=110")
            putExtra("tag", "call3")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Without an explicit package name, the built-in constant package is used.
     */
    fun checkAndOpen(context: Context, packageName: String = testAppPackageName) {
        if (judgeAppInstalled(context, packageName))
            openPackage(context, packageName)
        else
            ToastUtils.showShort("没有安装")
    }
}
