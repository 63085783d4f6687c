/*
 * Holds the absolute path of one picked file, as FilePickerActivity stores it in PickerManager.
 */
package com.ixmeto.filepicker

data class FileEntity(val path: String)
