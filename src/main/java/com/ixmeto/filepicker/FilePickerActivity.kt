/*
 * Lets the user browse external storage from its root and pick one file, whose path goes to
 * PickerManager before the activity finishes with RESULT_OK. show makes a folder current, rebuilds
 * entries and replaces the list adapter. The click listener maps a row position back into entries.
 * Back presses walk up through parentFile until current is root again.
 */
package com.ixmeto.filepicker

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * 选择本地文件，结果存入 PickerManager
 *
 * 从外部存储根目录起逐级浏览：点目录进入，返回键回到上一级，点文件即选中并以 RESULT_OK 结束。
 * intent.type 斜杠后是后缀（可用逗号分隔多个）时只列出这些后缀的文件，是 * 时列出全部
 */
class FilePickerActivity : AppCompatActivity() {

    private val root: File = Environment.getExternalStorageDirectory()
    private var current: File = root
    private var entries: List<File> = emptyList()
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
        listView.setOnItemClickListener { _, _, position, _ ->
            val file = entries[position]
            if (file.isDirectory) show(file) else pick(file)
        }
        show(root)
    }

    private fun show(dir: File) {
        current = dir
        val extensions = (intent.type ?: "*/*").substringAfter("/").split(",").map { it.trim() }
        // listFiles() is null when the folder can't be read, which gives an empty list. Folders
        // always pass the filter so the user can go deeper. Sorting on !isDirectory puts folders
        // (false) before files, and each group is ordered by name.
        entries = (dir.listFiles() ?: arrayOf()).filter { file ->
            file.isDirectory || "*" in extensions || extensions.any { file.name.endsWith(it, true) }
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name }))
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            entries.map { if (it.isDirectory) it.name + "/" else it.name })
    }

    private fun pick(file: File) {
        // Replaces any earlier pick with a single-entry list.
        PickerManager.getInstance().files = listOf(FileEntity(file.absolutePath))
        setResult(Activity.RESULT_OK)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (current != root) show(current.parentFile ?: root) else super.onBackPressed()
    }
}
