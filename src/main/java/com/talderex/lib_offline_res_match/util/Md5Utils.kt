package com.talderex.lib_offline_res_match.util

import com.blankj.utilcode.util.EncryptUtils

object Md5Utils {

    /** The MD5 of the text, in lower-case hex. */
    fun getMD5(content: String): String = EncryptUtils.encryptMD5ToString(content).lowercase()
}
