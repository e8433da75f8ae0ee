/*
 * Binds recommended products into list rows. Each row shows the name, the image, the list price
 * and a second price line. For products with join_discount == 1, that line and a badge depend on
 * vipLevel. At levels 2, 3 and 4, the price is multiplied by 0.98, 0.95 or 0.9, rounded half-up to
 * two places, and a level badge is shown. Levels -1 and 1, and all other products, show the plain
 * price with the badge hidden.
 */
package com.brinonor.android.view.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import java.math.BigDecimal

class ProductAdapter(var vipLevel:Int) :
    CommonAdapter<GetRecommendProductPageReturnInfo>(R.layout.item_home_product) {

    /**
     * Invoked with the row's product when its cart icon is tapped; while null, cart taps do
     * nothing.
     */
    var onAddCartClickCallBack:((GetRecommendProductPageReturnInfo)->Unit)? = null
    /**
     * The JvmName keeps this function's JVM signature from clashing with the property's generated
     * setter, which takes the same function type.
     */
    @JvmName("setOnAddCartClickCallBackFn") fun setOnAddCartClickCallBack(callback: (GetRecommendProductPageReturnInfo)->Unit) { onAddCartClickCallBack = callback }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // A null data list or null item skips binding and leaves the recycled row as it was.
        val product = data?.get(position)
        product?.let {
            holder.itemView.findViewById<TextView>(R.id.productNameTV).text = it.name
            GlideApp.with(holder.context)
                .load(it.image_url)
                .into(holder.itemView.findViewById<ImageView>(R.id.productIV))
            holder.itemView.findViewById<TextView>(R.id.priceTV).text = it.price
            if (it.join_discount == 1){
                // Other VIP levels leave the discount views untouched
                when (vipLevel){
                    -1, 1 ->{
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${it.price}"
                    }
                    2 ->{
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                        // Example: price "12.30" gives 12.30 × 0.98 = 12.0540, shown as ￥12.05. A
                        // price string that BigDecimal cannot parse throws here.
                        holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(it.price).multiply(BigDecimal("0.98")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_priduct_white_gold)
                    }
                    3 ->{
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                        // Example: 12.30 × 0.95 = 11.6850, which half-up rounding shows as ￥11.69.
                        holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(it.price).multiply(BigDecimal("0.95")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_product_platinum)
                    }
                    4 ->{
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(it.price).multiply(BigDecimal("0.9")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                        holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_product_diamond)
                    }
                }
            } else{
                holder.itemView.findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.discountPriceTV).text = "￥${it.price}"
            }

            // Listeners are reset on every bind, so a recycled row reports the product it
            // currently shows, not one bound earlier.
            holder.itemView.setOnClickListener { _ ->
                onItemClickCallback?.invoke(it)
            }
            holder.itemView.findViewById<ImageView>(R.id.addCartIV).setOnClickListener { _ ->
                onAddCartClickCallBack?.invoke(it)
            }
        }
    }

}
