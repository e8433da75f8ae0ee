/*
 * Fills each row's three text views with the first, second and third values of the ShowLevelInfo
 * at that position.
 */
package com.brinonor.android.view.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.bean.ShowLevelInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

class ShowLevelAdapter :
    CommonAdapter<ShowLevelInfo>(R.layout.layout_show_level) {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // The right side reads the inherited data property, since a local is not in scope in its
        // own initializer; a null item leaves the row unchanged.
        val data = data?.get(position)
        data?.let {
            holder.itemView.findViewById<TextView>(R.id.tv1).text = it.first
            holder.itemView.findViewById<TextView>(R.id.tv2).text = it.second
            holder.itemView.findViewById<TextView>(R.id.tv3).text = it.third
        }
    }

}
