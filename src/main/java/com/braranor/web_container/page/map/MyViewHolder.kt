/*
 * Caches the title, subtitle and clickable container views of one POI row, so PoiAdapter.convert
 * can fill them in without looking them up each time.
 */
package com.braranor.web_container.page.map

import android.view.View
import android.widget.TextView
import container.res.generated.values.IdRes
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class MyViewHolder(view: View): BaseViewHolder(view) {
    val textTitle: TextView = view.findViewById(IdRes.text_title)
    val textSubTitle: TextView = view.findViewById(IdRes.text_title_sub)
    val llItemMain: View =view.findViewById(IdRes.ll_item_main)
}
