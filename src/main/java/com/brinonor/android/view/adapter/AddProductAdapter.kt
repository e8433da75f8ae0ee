/*
 * Shows recommended products as cards, and an entry with isAdd == true is drawn as an add tile
 * instead. onBindViewHolder reads the inherited list, picks a mode for each entry and shows or
 * hides six views to match. The add tile reports taps through onItemClickCallback. A product
 * card's close icon removes its own entry from the list and then redraws the whole list.
 */
package com.brinonor.android.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

class AddProductAdapter : CommonAdapter<GetRecommendProductPageReturnInfo>(R.layout.item_add_product) {


    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // Nothing is bound while the list is null. The local data below shadows the adapter's list
        // and holds just one entry.
        data?.let { list ->
            val data = list[position]
            // A null or false isAdd is drawn as a product card.
            if (data.isAdd == true) {
                holder.itemView.findViewById<CardView>(R.id.coverCard).visibility =
                    View.GONE
                holder.itemView.findViewById<ImageView>(R.id.addIV).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.productNameTV).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.closeIV).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.priceTV).visibility = View.GONE
                holder.itemView.setOnClickListener { onItemClickCallback?.invoke(data) }
            } else {
                // Holders are recycled, so every view hidden by the add branch is shown again
                // here, and the add branch's click listener is cleared.
                holder.itemView.findViewById<CardView>(R.id.coverCard).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.addIV).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.productNameTV).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.closeIV).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.priceTV).visibility = View.VISIBLE
                holder.itemView.setOnClickListener(null)

                GlideApp.with(holder.context).load(data.image_url).into(holder.itemView.findViewById(R.id.coverIv))

                holder.itemView.findViewById<TextView>(R.id.productNameTV).text = data.name
                // The raw price value is shown after a ￥ sign, with no formatting.
                holder.itemView.findViewById<TextView>(R.id.priceTV).text = "￥${data.price}"
                holder.itemView.findViewById<ImageView>(R.id.closeIV).setOnClickListener {
                    // This removes the first entry equal to this one from the adapter's own list.
                    // Every row is then redrawn, because the positions after it shift down by one.
                    list.remove(data)
                    notifyDataSetChanged()
                }
            }
        }
    }
}
