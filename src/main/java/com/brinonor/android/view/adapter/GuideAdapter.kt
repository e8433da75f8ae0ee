/*
 * Pages through guide images given as drawable resource ids, inflating one view per page and
 * adding it to the pager's container. The page view itself serves as the key object, which
 * isViewFromObject compares by equality and destroyItem removes.
 */
package com.brinonor.android.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.brinonor.android.R

class GuideAdapter(val context: Context, var data: Array<Int>): PagerAdapter() {

    var onItemClickCallback: (() -> Unit)? = null
    @JvmName("setOnItemClickCallbackFn") fun setOnItemClickCallback(callback: () -> Unit) { onItemClickCallback = callback }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val resId = data[position]

        // attachToRoot is false, so the view is added to the container explicitly a few lines
        // below.
        val view = LayoutInflater.from(context).inflate(R.layout.item_guide, container, false)
        view.findViewById<ImageView>(R.id.bannerIV).setImageResource(resId)
        container.addView(view)
        // Only the last page wires its enter view to onItemClickCallback; with four images, for
        // example, that is position 3.
        if (position == data.size - 1) {
            view.findViewById<View>(R.id.enterView).setOnClickListener {
                onItemClickCallback?.invoke()
            }
        }
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return data.size
    }

}
