/*
 * Carries a video's name, URL and cover image. parse builds one from JSON through GsonUtils.
 */
package com.braranor.web_container.page

import com.blankj.utilcode.util.GsonUtils

class NativePlayVideoBean(
    val name: String,
    val url: String,
    val coverImage: String
) {
    override fun toString(): String {
        return """
            username:$name,
            url:$url,
            coverImage:$coverImage
        """.trimIndent()
    }

    companion object {
        /**
         * Catching Throwable means that any malformed JSON returns null instead of throwing.
         * Callers then supply a blank bean.
         */
        fun parse(jsonStr: String): NativePlayVideoBean? {
            return try {
                GsonUtils.fromJson(jsonStr, NativePlayVideoBean::class.java)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
