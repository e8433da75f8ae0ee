/*
 * Fills each balance record row with its description, time added and count as they are; these rows
 * get no click handling.
 */
package com.brinonor.android.view.adapter

import com.brinonor.android.R
import com.brinonor.android.bean.GetAgentBalancePage
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.layout_agent_balance.view.*

class BalanceAdapter:CommonAdapter<GetAgentBalancePage>(R.layout.layout_agent_balance){

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // Nothing is bound while the inherited data list is null.
        data?.let {
            val item = it[position]
            holder.itemView.descriptionTV.text = item.description
            holder.itemView.timeTV.text = item.add_time
            holder.itemView.pointTV.text = item.count
        }
    }
}
