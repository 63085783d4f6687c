package com.talderex.lib_offline_res_match.bean

/** Posted on "web_fragment_loading_toggle" while a package updates: pages whose URL holds url show progress, then reload. */
data class RefreshBean(val statue: Boolean, val url: String, val progress: String)
