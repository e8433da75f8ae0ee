/*
 * Binds each RoomProduct to an item_product row showing its image, name and price. The row has two
 * tap targets: the add-cart icon calls onAddCartItemClick, and the rest of the row calls the
 * inherited item callback.
 */
package com.brinonor.android.view.adapter

import android.widget.ImageView
import android.widget.TextView
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.RoomProduct
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import com.brinonor.android.global.dp

class LiveProductAdapter : CommonAdapter<RoomProduct>(R.layout.item_product) {
    var onAddCartItemClick: ((RoomProduct) -> Unit)? = null
    /**
     * Renamed for the JVM because the property's own setter already has this name and signature.
     */
    @JvmName("setOnAddCartItemClickFn") fun setOnAddCartItemClick(callback: (RoomProduct) -> Unit) { onAddCartItemClick = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            // The width is set from dp(holder.context, 305) on every bind, so each recycled row
            // gets the same fixed width.
            holder.itemView.layoutParams.width = dp(holder.context, 305)

            val product = it[position]
            GlideApp.with(holder.context).load(product.image_url).into(holder.itemView.findViewById<ImageView>(R.id.coverIv))
            holder.itemView.findViewById<TextView>(R.id.productNameTV).setText(product.name)
            // The price is shown as given after a full-width yen sign, with no number formatting.
            holder.itemView.findViewById<TextView>(R.id.priceTV).setText("￥${product.price}")

            holder.itemView.findViewById<ImageView>(R.id.addCartIV).setOnClickListener {
                onAddCartItemClick?.invoke(product)
            }
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(product)
            }
        }

    }

}
