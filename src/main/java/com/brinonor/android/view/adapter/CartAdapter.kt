/*
 * Binds shopping cart rows and lets the user change quantity and selection in place. Each tap
 * edits the bound entry's count or isSelect directly and refreshes the visible text. It then
 * reports through the plus, reduce or select callback so the owner can act on the change. Rows
 * whose product status isn't "active" (in any letter case) show a status label.
 */
package com.brinonor.android.view.adapter

import android.view.View

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetCustomerCartListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.layout_cart_item.view.*

class CartAdapter:CommonAdapter<GetCustomerCartListReturnInfo>(R.layout.layout_cart_item){

    // The plus and reduce callbacks receive the already-updated entry and the position it was
    // bound at.
    var onPlusCallBack: ((info:GetCustomerCartListReturnInfo,position:Int)->Unit)? = null
    @JvmName("setOnPlusCallBackFn") fun setOnPlusCallBack(callback: (info:GetCustomerCartListReturnInfo,position:Int)->Unit) { onPlusCallBack = callback }
    var onReduceCallBack: ((info:GetCustomerCartListReturnInfo,position:Int)->Unit)? = null
    @JvmName("setOnReduceCallBackFn") fun setOnReduceCallBack(callback: (info:GetCustomerCartListReturnInfo,position:Int)->Unit) { onReduceCallBack = callback }
    // Takes no arguments, so the owner must read selection state from the data itself.
    var onSelectCallBack: (() -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val info = it[position]
            if ("active".equals(info.product_status,ignoreCase = true)){
                holder.itemView.productStatusTV.visibility = View.GONE
            } else {
                holder.itemView.productStatusTV.visibility = View.VISIBLE
            }
            // An isSelect value of 0 draws the checkbox as selected, and 1 draws it unselected.
            holder.itemView.selectCartIV.isSelected = info.isSelect == 0
            GlideApp.with(holder.context).load(info.image_url).into(holder.itemView.productIV)
            holder.itemView.productNameTV.text = info.product_name
            holder.itemView.productPrice.text = "￥${info.price}"
            holder.itemView.addNumber.text = "${info.count}"
            //添加数量
            holder.itemView.iconAdd.setOnClickListener {
                info.count += 1
                holder.itemView.addNumber.text = "${info.count}"
                onPlusCallBack?.invoke(info,position)
            }
            holder.itemView.icon_reduce.setOnClickListener {
                // The quantity never drops below 1 here. At count 1 a reduce tap changes nothing
                // and fires no callback.
                if (info.count > 1){
                    info.count -= 1
                    holder.itemView.addNumber.text = "${info.count}"
                    onReduceCallBack?.invoke(info,position)
                }
            }

            holder.itemView.selectCartIV.setOnClickListener {
                info.isSelect = if (info.isSelect == 0) 1 else 0
                holder.itemView.selectCartIV.isSelected = info.isSelect == 0
                // Rebinding the row re-applies the toggled state and reattaches all listeners for
                // that position.
                notifyItemChanged(position)
                onSelectCallBack?.invoke()
            }

        }
    }

}
