/*
 * Binds each agent store entry into a row showing its name, opening hours and address, and sends
 * row taps to the inherited item-click callback with that entry.
 */
package com.brinonor.android.view.adapter

import com.brinonor.android.R
import com.brinonor.android.bean.AgentStoreInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.layout_agent_store.view.*

class AgentStoreAdapter :CommonAdapter<AgentStoreInfo>(R.layout.layout_agent_store){

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val info = it[position]
            holder.itemView.storeNameTV.text = info.name
            // Hours are shown as open time, a hyphen, then close time, so 09:00 and 18:00 give
            // "09:00-18:00".
            holder.itemView.timeTV.text = "${info.open_time}-${info.close_time}"
            holder.itemView.addressTV.text = info.address
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(info)
            }
        }
    }
}
