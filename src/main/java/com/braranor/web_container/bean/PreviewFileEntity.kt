/*
 * Immutable holder for the address of a file to be previewed.
 */
package com.braranor.web_container.bean

data class PreviewFileEntity(val url: String)
