package com.braranor.web_container.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * 页面基类：先 setContentView(getLayoutId())，再 initData、initView、initListener
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * 是否拦截返回（交给H5处理）
     */
    var block: Boolean = false

    private var blockCallbackId: Int = 0

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    abstract fun initListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
        initView()
        initListener()
    }

    open fun showImageBrowser(current: Int, images: List<String>) {
    }

    /**
     * 返回处理，返回 true 表示已处理
     */
    open fun onBack(): Boolean {
        finish()
        return true
    }

    fun isBlock() = block

    fun setBlockCallbackId(id: Int) {
        blockCallbackId = id
    }

    fun getBlockCallbackId(): Int = blockCallbackId

    fun showFragment(fragment: Fragment, containerId: Int) {
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }
}
