/*
 * Binds a category's products into rows showing image, name, price and an add-to-cart button. For
 * discount-eligible products it also shows a member price and a badge chosen by vipLevel. Taps on
 * the button go to onAddToCartCallBack, and taps elsewhere on the row go to the inherited
 * item-click callback. vipLevel is read on each bind, so rows must be rebound before a changed
 * level shows.
 */
package com.brinonor.android.view.adapter

import android.view.View

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetProductListByCategoryIdReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.item_sort_product.view.*

import java.math.BigDecimal

class SortProductAdapter(var vipLevel: Int) :
    CommonAdapter<GetProductListByCategoryIdReturnInfo>(R.layout.item_sort_product) {

    /**
     * Can be assigned directly or through the function below; while it is null, tapping the button
     * does nothing.
     */
    var onAddToCartCallBack: ((GetProductListByCategoryIdReturnInfo) -> Unit)? = null
    @JvmName("setOnAddToCartCallBackFn") fun setOnAddToCartCallBack(callback: (GetProductListByCategoryIdReturnInfo) -> Unit) { onAddToCartCallBack = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // Nothing is bound while the adapter has no data list.
        data?.let { data ->
            val product = data[position]
            GlideApp.with(holder.context)
                .load(product.image_url)
                .into(holder.itemView.productIV)
            holder.itemView.productNameTV.text = product.name
            // The plain price is shown as the raw string, and any member price below is computed
            // from this same string.
            holder.itemView.priceTV.text = product.price
            holder.itemView.addCart.setOnClickListener {
                onAddToCartCallBack?.invoke(product)
            }
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(product)
            }
            // Only products whose join_discount equals 1 can show a member price and badge.
            if (product.join_discount == 1) {
                when (vipLevel) {
                    -1 -> {//普通顾客，未办会员不享受优惠
                        holder.itemView.discountPriceTV.visibility = View.GONE
                        holder.itemView.vipLevelIV.visibility = View.GONE
                    }
                    1 -> {//体验会员
                        holder.itemView.discountPriceTV.visibility = View.GONE
                        holder.itemView.vipLevelIV.visibility = View.GONE
                    }
                    2 -> {//白金会员，乘0.98
                        holder.itemView.discountPriceTV.visibility = View.VISIBLE
                        holder.itemView.vipLevelIV.visibility = View.VISIBLE
                        // Example: a price of "10.00" gives 10.00 × 0.98 = 9.8000, kept at two
                        // places as 9.80 and shown as ￥9.80. A price string that BigDecimal cannot
                        // parse throws NumberFormatException here.
                        holder.itemView.discountPriceTV.text =
                            "￥" + BigDecimal(product.price).multiply(
                                BigDecimal(
                                    "0.98"
                                )
                            )
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                        holder.itemView.vipLevelIV.setImageResource(R.drawable.icon_priduct_white_gold)
                    }
                    3 -> {//铂金会员，是九五折，乘0.95
                        holder.itemView.discountPriceTV.visibility = View.VISIBLE
                        holder.itemView.vipLevelIV.visibility = View.VISIBLE
                        // Example: "12.50" × 0.95 = 11.8750, which ROUND_HALF_UP rounds to 11.88.
                        holder.itemView.discountPriceTV.text =
                            "￥" + BigDecimal(product.price).multiply(
                                BigDecimal(
                                    "0.95"
                                )
                            )
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                        holder.itemView.vipLevelIV.setImageResource(R.drawable.icon_product_platinum)
                    }
                    4 -> {//钻石会员，九折，乘0.9
                        holder.itemView.discountPriceTV.visibility = View.VISIBLE
                        holder.itemView.vipLevelIV.visibility = View.VISIBLE
                        // Example: "19.99" × 0.9 = 17.991, which rounds to 17.99.
                        holder.itemView.discountPriceTV.text =
                            "￥" + BigDecimal(product.price).multiply(
                                BigDecimal(
                                    "0.9"
                                )
                            )
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                        holder.itemView.vipLevelIV.setImageResource(R.drawable.icon_product_diamond)
                    }
                }
            } else {//不参与优惠，不显示优惠价
                // Both views are hidden explicitly because a recycled row may still show a member
                // price and badge from an earlier bind.
                holder.itemView.discountPriceTV.visibility = View.GONE
                holder.itemView.vipLevelIV.visibility = View.GONE
            }
        }
    }
}
