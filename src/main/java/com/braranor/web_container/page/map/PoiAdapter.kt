/*
 * Binds MyPoiItem rows into MyViewHolder views. A tap on a row's main container calls the callback
 * given at construction with that row's item.
 */
package com.braranor.web_container.page.map

import com.chad.library.adapter.base.BaseQuickAdapter

class PoiAdapter(layoutResId: Int,data:MutableList<MyPoiItem>, private val mClickFun:(MyPoiItem)->Unit) : BaseQuickAdapter<MyPoiItem,MyViewHolder>(layoutResId,data) {
    override fun convert(holder: MyViewHolder, item: MyPoiItem) {
        holder.textTitle.text = item.address
        holder.textSubTitle.text = item.subTitle
        holder.llItemMain.setOnClickListener{
            mClickFun(item)
        }
    }
}
