/*
 * A RecyclerView adapter that shows each DataWithActionBean's text in a list_item_open_map row and
 * runs the bean's action when that text is tapped.
 */
package com.braranor.web_container.view.map

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.webcontainer.ui.res.LayoutRes

class OpenMapAdapter : RecyclerView.Adapter<ViewHolder>() {
    private var mData: List<DataWithActionBean>? = null

    override fun getItemCount(): Int {
        // A null list, whether before setData or after setData(null), counts as zero rows.
        return if (mData == null) 0 else mData!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView =
            LayoutInflater.from(parent.context).inflate(LayoutRes.list_item_open_map, null)
        return ViewHolder(rootView)
    }

    fun setData(data: List<DataWithActionBean>?) {
        mData = data
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mData?.let {
            holder.mTextView.text = it[position].data
            // Only the last row hides its divider line; with three items, position 2 equals
            // itemCount - 1.
            if (position == itemCount - 1) {
                holder.mLine.visibility = View.GONE
            }
            // The listener keeps the list and position from this bind and uses them when tapped.
            holder.mTextView.setOnClickListener { _ -> it[position].action.invoke() }
        }
    }
}
