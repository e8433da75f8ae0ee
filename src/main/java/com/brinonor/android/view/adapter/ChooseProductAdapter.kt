/*
 * Shows a list of recommended products that the user can tick, and keeps the ticked items in
 * selectData. For members at levels 2 to 4 it also shows a discounted price and a level badge when
 * the product joins the discount. Binding reads selectData to set each tick, and a tap edits
 * selectData and then rebinds the row.
 */
package com.brinonor.android.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import java.math.BigDecimal

/**
 * 选择商品适配器
 *
 */
class ChooseProductAdapter(var vipLevel: Int) : CommonAdapter<GetRecommendProductPageReturnInfo>(R.layout.item_choose_product) {

    /**
     * Ticked items in tap order. contains and remove compare items by their equals, so a row shows
     * as ticked only while an equal item is in this list.
     */
    var selectData = arrayListOf<GetRecommendProductPageReturnInfo>()
    /**
     * JvmName gives this function its own JVM name, because the var property already generates a
     * getSelectData method. It returns the same live list, so changes to it show up in the
     * adapter.
     */
    @JvmName("getSelectDataFn") fun getSelectData() = selectData

    /**
     * Does nothing when data is null. The tick is set from selectData rather than left on the
     * view, because a recycled view still holds the previous row's state.
     */
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val info = it[position]
            holder.itemView.findViewById<TextView>(R.id.productNameTV).text = info.name
            GlideApp.with(holder.context).load(info.image_url).into(holder.itemView.findViewById<ImageView>(R.id.productIV))
            holder.itemView.findViewById<TextView>(R.id.priceTV).text = info.price
            holder.itemView.findViewById<ImageView>(R.id.chooseIV).isSelected = selectData.contains(info)
            // The discount views show only when join_discount is 1. A null or any other value
            // hides them.
            info.join_discount?.let { discount ->
                if (discount == 1) {
                    // Levels -1 and 1 hide the discount. Levels 2, 3 and 4 multiply the price by
                    // 0.98, 0.95 and 0.9.
                    when(vipLevel) {
                        -1 -> {
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
                        }
                        1 -> {
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
                        }
                        2 -> {
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                            // The price must parse as a decimal, or BigDecimal throws
                            // NumberFormatException. For example, "100" gives ￥98.00, rounded
                            // half-up to two places.
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(info.price).multiply(BigDecimal("0.98")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_priduct_white_gold)
                        }
                        3 -> {
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                            // For example, 19.99 × 0.95 = 18.9905, shown as ￥18.99.
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(info.price).multiply(BigDecimal("0.95")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_product_platinum)
                        }
                        4 -> {
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                            // For example, 19.99 × 0.9 = 17.991, shown as ￥17.99.
                            holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(info.price).multiply(BigDecimal("0.9")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                            holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_product_diamond)
                        }
                    }
                } else {
                    holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
                }

            } ?: run {
                holder.itemView.findViewById<TextView>(R.id.discountPriceTV).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
            }
            // A tap flips the tick and adds the item to selectData or removes it, which keeps the
            // view and the list in step.
            holder.itemView.setOnClickListener {
                if (holder.itemView.findViewById<ImageView>(R.id.chooseIV).isSelected) {
                    holder.itemView.findViewById<ImageView>(R.id.chooseIV).isSelected = false
                    selectData.remove(info)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.chooseIV).isSelected = true
                    selectData.add(info)
                }
                // Rebinds the row so that its tick is redrawn from selectData.
                notifyItemChanged(position)
            }

        }
    }

}
