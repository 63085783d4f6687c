/*
 * Holds the hotfix constants: directory and file names, a check interval of 5*60*1000 = 300000 ms,
 * and the service endpoints. BASE_URL starts at RELEASE_URL and can be reassigned at run time.
 * CHECK_URL, REPORT_URL and UPLOAD_URL are rebuilt by their getters on every read, so each always
 * follows the current BASE_URL. For example, after a switch to UAT_URL, CHECK_URL reads as UAT_URL
 * followed by api/patch/check.
 */
@file:JvmName("ConstantsKt")

package com.ixmeto.flutter.hotfix.utils

/**
 * Flutter热修复项目组件的日志TAG
 */
internal const val TAG = "XsHotfix"

/**
 * 成功的状态码
 */
internal const val SUCCESS_CODE = 200

/**
 * 自定义检测间隔时间
 */
internal const val CHECK_INTERVAL_TIME = 5 * 60 * 1000L

/**
 * 存储热修复资源的根路径
 */
internal const val PATH_ROOT = "hotfix"

/**
 * 热修复组件自身日志保存路径
 */
internal const val PATH_LOGGER = "logger"

/**
 * 更新文件保存路径
 */
internal const val PATH_UPGRADE = "upgrade"

/**
 * 下载文件保存路径
 */
internal const val PATH_DOWNLOAD = "download"

/**
 * Flutter工程打包出来的原始的assets.apk
 */
internal const val ASSETS_FILE = "assets.apk"

/**
 * Flutter默认的AOT动态链接库文件名
 */
internal const val DEFAULT_AOT_SHARED_LIBRARY_NAME = "libapp.so"

/**
 * AOT动态链接库文件的补丁全称
 */
internal const val PATCH_AOT_SHARED_LIBRARY_NAME = "libapp_patch.so"

/**
 * [PATCH_AOT_SHARED_LIBRARY_NAME]的MD5文件的全称
 */
internal const val SO_META_FILE = "so_meta.txt"

/**
 * 生产正式环境
 */
internal const val RELEASE_URL = "https://patch-release.example/"

/**
 * 测试UAT环境
 */
internal const val UAT_URL = "https://patch-uat.example/"

/**
 * 更新地址
 */
internal var BASE_URL = RELEASE_URL

/**
 * 检查更新的接口
 */
internal var CHECK_URL: String = "${BASE_URL}api/patch/check"
    get() = "${BASE_URL}api/patch/check"
    set(value) {
        field = value
    }

/**
 * 更新完毕上报地址
 */
internal var REPORT_URL: String = "${BASE_URL}api/patch/upgrade"
    get() = "${BASE_URL}api/patch/upgrade"
    set(value) {
        field = value
    }

/**
 * 上传构建信息的接口
 */
internal var UPLOAD_URL: String = "${BASE_URL}api/patch/upload"
    get() = "${BASE_URL}api/patch/upload"
    set(value) {
        field = value
    }
