package com.talderex.lib_offline_res_match.context

import android.content.Context
import com.blankj.utilcode.util.Utils

object ContextDep {

    /** The application context, as blankj's Utils holds it (it finds the application itself if nobody handed it over). */
    fun context(): Context = Utils.getApp()
}
