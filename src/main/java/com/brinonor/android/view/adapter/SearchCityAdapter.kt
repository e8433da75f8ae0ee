/*
 * Shows each POI result's name and address in a row and passes the tapped result to the inherited
 * item-click callback.
 */
package com.brinonor.android.view.adapter

import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.bean.GetPoiListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

class SearchCityAdapter :
    CommonAdapter<GetPoiListReturnInfo>(R.layout.item_serach_layout) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val item = data?.get(position)
        item?.let {
            holder.itemView.findViewById<TextView>(R.id.nameTV).text = it.name
            holder.itemView.findViewById<TextView>(R.id.detailTV).text = it.address
            // Set on each bind, so a recycled row reports the result it currently shows.
            holder.itemView.setOnClickListener { _ ->
                onItemClickCallback?.invoke(it)
            }

        }
    }

}
