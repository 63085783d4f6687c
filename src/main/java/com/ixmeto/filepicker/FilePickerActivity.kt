package com.ixmeto.filepicker

import androidx.appcompat.app.AppCompatActivity

/**
 * 选择本地文件，结果存入 PickerManager
 */
class FilePickerActivity : AppCompatActivity()
