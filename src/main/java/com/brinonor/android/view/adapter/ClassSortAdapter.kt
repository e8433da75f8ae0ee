/*
 * Lists video course categories by name and passes the tapped category to the inherited
 * onItemClickCallback.
 */
package com.brinonor.android.view.adapter

import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.bean.GetVideoCategoryListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

/**
 * 课程分类列表适配器
 *
 */
class ClassSortAdapter : CommonAdapter<GetVideoCategoryListReturnInfo>(R.layout.item_sort) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val info = it[position]
            holder.itemView.findViewById<TextView>(R.id.sortTV).text = info.name
            // While the callback is null, a tap does nothing.
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(info)
            }
        }
    }

}
