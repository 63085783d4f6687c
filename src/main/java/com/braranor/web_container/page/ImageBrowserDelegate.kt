/*
 * Overlay image viewer: show installs a fresh pager adapter over the URL list on the UI thread,
 * jumps to the requested index and reveals the overlay; tapping an image or calling hide collapses
 * it, and the counter label is kept 1-based.
 */
package com.braranor.web_container.page

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.braranor.web_container.view.MyViewPagerFixed

/**
 * 页面上的图片浏览层：左右滑动查看图片，tv_tag 显示 "第几张/共几张"，点击图片关闭
 */
class ImageBrowserDelegate(
    private val viewPager: MyViewPagerFixed,
    private val tvTag: TextView,
    private val clImgBrowner: ConstraintLayout,
    private val activity: NativeWebViewActivity
) {

    init {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Position is 0-based, so the third of five images reads 3/5; with no adapter the
                // total shows 0.
                tvTag.text = "${position + 1}/${viewPager.adapter?.count ?: 0}"
            }
        })
    }

    fun show(current: Int, images: List<String>) {
        activity.runOnUiThread {
            viewPager.adapter = object : PagerAdapter() {
                override fun getCount(): Int = images.size

                // Each page object is its own ImageView, so identity comparison is enough.
                override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val imageView = ImageView(activity)
                    Glide.with(activity).load(images[position]).into(imageView)
                    imageView.setOnClickListener { hide() }
                    container.addView(imageView)
                    return imageView
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    // Views are built per position and discarded when the pager releases them,
                    // never recycled.
                    container.removeView(obj as View)
                }
            }
            viewPager.currentItem = current
            tvTag.text = "${current + 1}/${images.size}"
            clImgBrowner.visibility = View.VISIBLE
        }
    }

    /**
     * 关闭浏览层，原本打开时返回 true
     */
    fun hide(): Boolean {
        // The boolean lets callers tell whether anything was actually closed.
        if (clImgBrowner.visibility != View.VISIBLE) return false
        clImgBrowner.visibility = View.GONE
        return true
    }
}
