package com.talderex.lib_offline_res_match.bean

/** One package of the offline-package back end's list. */
data class OfflinePackageBean(val name: String, val version: String, val md5: String, val url: String)
