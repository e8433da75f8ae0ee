/*
 * Shows product categories by name and keeps exactly one row highlighted as the current selection.
 * A tap moves selectPosition, reports the tapped category and redraws every row.
 */
package com.brinonor.android.view.adapter

import android.graphics.Color

import com.brinonor.android.R
import com.brinonor.android.bean.GetProductCategoryListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.layout_sort.view.*

class SortAdapter() : CommonAdapter<GetProductCategoryListReturnInfo>(R.layout.layout_sort) {
    // Index of the highlighted row; it starts at 0, so the first category appears selected before
    // any tap.
    var selectPosition = 0
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let { list ->
            val category = list[position]
            holder.itemView.sortNameTV.text = category.name
            // The branch decides highlighted versus plain colours, so rows that no longer match
            // selectPosition revert when rebound.
            if (position == selectPosition) {
                holder.itemView.sortNameTV.setTextColor(Color.parseColor("#ff85c226"))
                holder.itemView.container.setBackgroundColor(Color.WHITE)
            } else {
                holder.itemView.sortNameTV.setTextColor(Color.parseColor("#999999"))
                holder.itemView.container.setBackgroundColor(Color.parseColor("#F8F8F8"))
            }
            holder.itemView.setOnClickListener {
                selectPosition = position
                onItemClickCallback?.invoke(category)
                // A full refresh is needed so the row that was highlighted before is rebound with
                // plain colours.
                notifyDataSetChanged()
            }
        }

    }
}
