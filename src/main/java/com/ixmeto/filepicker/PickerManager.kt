/*
 * One lazily created instance holds the latest picked files, which stay null until anything is
 * picked.
 */
package com.ixmeto.filepicker

/**
 * 保存最近一次选择的文件
 */
class PickerManager private constructor() {

    var files: List<FileEntity>? = null

    companion object {
        private val manager by lazy { PickerManager() }

        @JvmStatic
        fun getInstance(): PickerManager = manager
    }
}
