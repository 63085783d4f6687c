/*
 * Immutable holder for the file path of a saved video.
 */
package com.braranor.web_container.bean

data class SaveVideoSuccessResult(val path: String)
