/*
 * Binds each order preview product into a layout_order_product row, loading its image with Glide
 * and setting name, quantity and price text; a tap anywhere on the row passes the item to the
 * inherited item click callback.
 */
package com.brinonor.android.view.adapter

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.OrderPreviewProduct
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.layout_order_product.view.*

class OrderProductAdapter : CommonAdapter<OrderPreviewProduct>(R.layout.layout_order_product) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val item = it[position]
            GlideApp.with(holder.context)
                .load(item.image_url)
                .into(holder.itemView.coverIv)
            holder.itemView.nameTV.text = item.name
            // A count of 3 shows as "x3".
            holder.itemView.countTV.text = "x${item.count}"
            holder.itemView.priceTV.text = item.vip_price.toString()

            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(item)
            }
        }
    }
}
