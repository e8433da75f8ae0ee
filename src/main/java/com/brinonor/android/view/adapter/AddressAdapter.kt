/*
 * Lists saved addresses, each showing the recipient's name, phone number and the full address on
 * one line. A tap on the row goes to onItemClickCallback, and a tap on the edit icon goes to
 * onAddressChangeCallBack. Both callbacks receive the whole GetAddressListReturnInfo entry.
 */
package com.brinonor.android.view.adapter

import android.widget.ImageView
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.bean.GetAddressListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

class AddressAdapter : CommonAdapter<GetAddressListReturnInfo>(R.layout.item_address) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val info = it[position]
            // Province, city, district, detail address and door number are joined in that order
            // with no separators.
            holder.itemView.findViewById<TextView>(R.id.addressTV).text =
                "${info.province}${info.city}${info.district}${info.detail_address}${info.door_no}"
            holder.itemView.findViewById<TextView>(R.id.nameTV).text = info.name
            holder.itemView.findViewById<TextView>(R.id.phoneTV).text = info.phone
            holder.itemView.findViewById<ImageView>(R.id.editIV).setOnClickListener {
                onAddressChangeCallBack?.invoke(info)
            }
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(info)
            }
        }
    }

    /**
     * This stays null until it is set, and until then taps on the edit icon do nothing.
     */
    var onAddressChangeCallBack: ((params: GetAddressListReturnInfo) -> Unit)? = null
    @JvmName("setOnAddressChangeCallBackFn") fun setOnAddressChangeCallBack(callback: (params: GetAddressListReturnInfo) -> Unit) { onAddressChangeCallBack = callback }

}
