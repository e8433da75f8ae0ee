/*
 * Binds each nearby-store entry into a layout_store row: name, an open_time-close_time range,
 * address, distance and an open or closed status badge. Row taps go to the inherited item-click
 * callback, and the see-detail text goes to onSeeDetailCallBack.
 */
package com.brinonor.android.view.adapter

import android.graphics.Color
import com.brinonor.android.R
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import kotlinx.android.synthetic.main.layout_store.view.*

class StoreAdapter : CommonAdapter<GetNearbyStoreListReturnInfo>(R.layout.layout_store) {
    var onSeeDetailCallBack: ((GetNearbyStoreListReturnInfo) -> Unit)? = null
    // The JVM name avoids a signature clash with the property's own setter.
    @JvmName("setOnSeeDetailCallBackFn") fun setOnSeeDetailCallBack(callback: (GetNearbyStoreListReturnInfo) -> Unit) { onSeeDetailCallBack = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val store = it[position]
            holder.itemView.storeNameTV.text = store.name
            holder.itemView.timeTV.text = "${store.open_time}-${store.close_time}"
            holder.itemView.addressTV.text = store.address
            // Only is_open == 1 counts as open, and null or any other value gives the grey,
            // disabled closed badge. Both branches set text, colour and enabled state, so a reused
            // row carries nothing over.
            if(store.is_open == null || store.is_open != 1){
                holder.itemView.storeStatus.text = "已打烊"
                holder.itemView.storeStatus.setTextColor(Color.parseColor("#999999"))
                holder.itemView.storeStatus.isEnabled = false
            }else {
                holder.itemView.storeStatus.text = "营业中"
                holder.itemView.storeStatus.setTextColor(Color.WHITE)
                holder.itemView.storeStatus.isEnabled = true
            }
            holder.itemView.distanceTV.text = store.distance
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(store)
            }
            holder.itemView.seeDetailTV.setOnClickListener {
                onSeeDetailCallBack?.invoke(store)
            }

        }
    }
}
