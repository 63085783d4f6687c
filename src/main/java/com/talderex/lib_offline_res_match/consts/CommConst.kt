package com.talderex.lib_offline_res_match.consts

object CommConst {

    const val IS_DEBUG = false

    /** Image format (file extension) to its MIME type. */
    val mapOfImageFormat: Map<String, String> = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "bmp" to "image/bmp"
    )

    /** The image format of path, by its extension, or null when it is no image. */
    fun isImage(path: String): String? =
        path.substringAfterLast('.', "").lowercase().takeIf { mapOfImageFormat.containsKey(it) }
}
