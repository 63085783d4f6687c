package com.talderex.lib_offline_res_match.bean

/** The local file that answers a URL. */
data class OfflineResBean(val targetResPath: String, val mimeType: String, val encoding: String)
