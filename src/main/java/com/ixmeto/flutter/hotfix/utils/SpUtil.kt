/*
 * Stores hotfix state in the private SharedPreferences file "xs_hotfix": patch path, library MD5,
 * patch version, upgrade-report flag, environment switch, a UUID and an app update time. Typed
 * private helpers open that file and return the given default when the context is null. They write
 * with apply(), so saves are asynchronous and report no failure. Public getters and setters bind
 * each helper to a fixed key and default. clearAllPatchInfo resets the patch entries through
 * XsHotFixStarter.flutterApp.
 */
package com.ixmeto.flutter.hotfix.utils

import android.content.Context
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter

object SpUtil {
    const val TAG = "SpUtil"
    private const val SP_NAME = "xs_hotfix"
    private const val KEY_HOTFIX_SO_MD5 = "_key_hotfix_so_md5"
    private const val KEY_HOTFIX_PATCH_PATH = "_key_hotfix_patch_path"
    private const val KEY_HOTFIX_PATCH_VERSION = "_key_hotfix_patch_version"
    private const val KEY_HOTFIX_REPORT_UPGRADE_FLAG = "_key_hotfix_report_upgrade_flag"
    private const val KEY_HOTFIX_ENV = "_key_hotfix_env"
    private const val KEY_UUID = "_key_hotfix_uuid"
    private const val KEY_APP_LAST_UPDATE_TIME = "_key_app_last_update_time"


    /**
     * Writes empty strings and false instead of removing keys; since the getters default to "" and
     * false, a cleared entry reads the same as one never set. With clearVersion = false the stored
     * patch version is kept.
     */
    fun clearAllPatchInfo(clearVersion: Boolean = true) {
        setHotfixPatchPath(XsHotFixStarter.flutterApp, "")
        setHotfixLibMD5(XsHotFixStarter.flutterApp, "")
        setUpgradeReportFlag(XsHotFixStarter.flutterApp, false)
        if (clearVersion) {
            setHotfixPatchVersion(XsHotFixStarter.flutterApp, "")
        }
    }

    /**
     * SP:获取Boolean
     */
    @JvmStatic
    fun getBoolean(context: Context?, key: String, defaultValue: Boolean): Boolean {
        // A null context skips the preference lookup and yields defaultValue.
        if (context == null) {
            return defaultValue
        }
        val preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return preferences.getBoolean(key, defaultValue)
    }

    /**
     * SP:获取Long
     */
    @JvmStatic
    fun getLong(context: Context?, key: String, defaultValue: Long): Long {
        if (context == null) {
            return defaultValue
        }
        val preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return preferences.getLong(key, defaultValue)
    }

    /**
     * SP:获取String
     */
    @JvmStatic
    private fun getString(context: Context?, key: String, defaultValue: String): String? {
        if (context == null) {
            return defaultValue
        }
        val preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // Returns defaultValue when the key is absent; setString only stores non-null text, so a
        // stored value never comes back null from here.
        return preferences.getString(key, defaultValue)
    }

    /**
     * SP:保存Boolean
     */
    @JvmStatic
    fun setBoolean(context: Context?, key: String, value: Boolean) {
        if (context == null) {
            // With a null context the write is dropped without notice.
            return
        }
        val preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        // apply() updates the in-memory preferences at once and persists in the background, so a
        // following get sees the new value before the disk write completes.
        editor.apply()
    }

    /**
     * SP:保存Long
     */
    @JvmStatic
    private fun setLong(context: Context?, key: String, value: Long) {
        if (context == null) {
            return
        }
        val preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * SP:保存String
     */
    @JvmStatic
    private fun setString(context: Context?, key: String, value: String) {
        if (context == null) {
            return
        }
        val preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun getHotFixLibMD5(context: Context): String? {
        // An empty string means no MD5 is stored, whether never written or cleared by
        // clearAllPatchInfo.
        return getString(context, KEY_HOTFIX_SO_MD5, "")
    }

    /**
     * 获取补丁路径
     *
     */
    fun getHotFixPatchPath(context: Context): String? {
        return getString(context, KEY_HOTFIX_PATCH_PATH, "")
    }

    fun getHotFixPatchVersion(context: Context): String? {
        return getString(context, KEY_HOTFIX_PATCH_VERSION, "")
    }

    fun getLastUpdateTime(context: Context): Long {
        // 0L when no update time has been saved.
        return getLong(context, KEY_APP_LAST_UPDATE_TIME, 0L)
    }

    /**
     * 返回uuid的String值
     */
    fun getUUID(context: Context): String? {
        // Returns "" until setUUID stores one; no UUID is generated here.
        return getString(context, KEY_UUID, "")
    }

    /**
     * 是否需要上报升级
     */
    fun getUpgradeReportFlag(context: Context): Boolean {
        // false until set, and reset to false by clearAllPatchInfo.
        return getBoolean(context, KEY_HOTFIX_REPORT_UPGRADE_FLAG, false)
    }

    /**
     * 是否处于正式环境
     *
     */
    fun isReleaseEnv(context: Context): Boolean {
        // Defaults to true, so the release environment is assumed until setHotfixEnv stores false.
        return getBoolean(context, KEY_HOTFIX_ENV, true)
    }

    fun setHotfixEnv(context: Context, releaseEnv: Boolean) {
        setBoolean(context, KEY_HOTFIX_ENV, releaseEnv)
    }

    fun setHotfixLibMD5(context: Context, md5: String) {
        setString(context, KEY_HOTFIX_SO_MD5, md5)
    }

    fun setHotfixPatchPath(context: Context, path: String) {
        setString(context, KEY_HOTFIX_PATCH_PATH, path)
    }

    fun setHotfixPatchVersion(context: Context, version: String) {
        setString(context, KEY_HOTFIX_PATCH_VERSION, version)
    }

    fun setLastUpdateTime(context: Context, updateTime: Long) {
        setLong(context, KEY_APP_LAST_UPDATE_TIME, updateTime)
    }

    /**
     * 存储uuid到sp中
     *
     */
    fun setUUID(context: Context, uuid: String) {
        setString(context, KEY_UUID, uuid)
    }

    fun setUpgradeReportFlag(context: Context, isUpdateReport: Boolean) {
        setBoolean(context, KEY_HOTFIX_REPORT_UPGRADE_FLAG, isUpdateReport)
    }
}
