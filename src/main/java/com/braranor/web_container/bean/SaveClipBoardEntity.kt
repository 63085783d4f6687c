/*
 * Immutable holder for the text content to place on the clipboard.
 */
package com.braranor.web_container.bean

data class SaveClipBoardEntity(val content: String)
