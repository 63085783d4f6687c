/*
 * Looks up the text view and the divider view of a list row once, when the holder is created, so
 * binding does not repeat the lookups.
 */
package com.braranor.web_container.view.map

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.webcontainer.ui.res.IdRes

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mTextView: TextView
    var mLine: View

    init {
        // If the row layout lacks either id, the cast fails here.
        mTextView = itemView.findViewById<View>(IdRes.text_content) as TextView
        mLine = itemView.findViewById<View>(IdRes.v_line) as View
    }
}
