/*
 * Groups a result type string with a local file path and a thumbnail path.
 */
package com.braranor.web_container.page

data class OpenCameraResultBean(
    val type: String,
    val fileLocalPath: String,
    val thumbLocalPath: String
)
