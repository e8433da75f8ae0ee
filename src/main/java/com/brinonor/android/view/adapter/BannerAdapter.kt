/*
 * Feeds a ViewPager with banner pages that appear to loop without end, by inflating the page count
 * and mapping each position back onto the banner list. Pages are built on demand, each with a
 * Glide-loaded image and a tap handler. The returned page view is later matched and removed.
 */
package com.brinonor.android.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.brinonor.android.R
import com.brinonor.android.bean.Banner

import kotlinx.android.synthetic.main.item_banner.view.*

import java.util.ArrayList

class BannerAdapter(val context: Context, var data:ArrayList<Banner>):PagerAdapter(){

    var onItemClickCallback: ((banner:Banner)->Unit)? = null
    @JvmName("setOnItemClickCallbackFn") fun setOnItemClickCallback(callback: (banner:Banner)->Unit) { onItemClickCallback = callback }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return if (data.size <= 1) {
            data.size
        } else {
            // With two or more banners the pager is told there are Int.MAX_VALUE pages, while zero
            // or one banner uses the real size, so a single banner doesn't scroll.
            Int.MAX_VALUE
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The modulo wraps any position onto the list, so three banners at position 7 give index
        // 1. An empty list has a count of zero, so this line never runs with a zero divisor.
        val banner = data[position%data.size]
        val view = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false)
        Glide.with(context).load(banner.image_url).into(view.bannerIV)
        view.setOnClickListener {
            onItemClickCallback?.invoke(banner)
        }
        container.addView(view)
        return view
    }


    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
