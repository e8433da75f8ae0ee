/*
 * Supplies banner pages to a ViewPager, loading each ProductImage's image_url into an inflated
 * view. When there is more than one image, positions wrap onto the list. The inflated view itself
 * is the page key returned to the pager and later given back to isViewFromObject and destroyItem.
 */
package com.brinonor.android.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.brinonor.android.R
import com.brinonor.android.bean.ProductImage

class ProductBannerAdapter(
    val context: Context,
    var data: ArrayList<ProductImage>
) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Wraps a virtual position onto the list: with 3 images, position 7 maps to index 1.
        val realIndex = position % data.size
        val image = data[realIndex]
        // Inflated without attaching, so it can be added to the container explicitly below.
        val inflate = LayoutInflater.from(context).inflate(
            R.layout.item_banner,
            container,
            false
        )
        Glide.with(context)
            .load(image.image_url)
            .into(inflate.findViewById<ImageView>(R.id.bannerIV))
        inflate.setOnClickListener {

        }
        container.addView(inflate)
        return inflate
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    // More than one image loops endlessly
    override fun getCount(): Int = if (data.size > 1) Int.MAX_VALUE else data.size
}
