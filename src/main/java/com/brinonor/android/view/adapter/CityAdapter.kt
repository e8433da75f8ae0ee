/*
 * Supplies an indexed city list with letter title rows and city name rows, and reports a tapped
 * city through onItemClickCallback.
 */
package com.brinonor.android.view.adapter

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinonor.android.R
import com.brinonor.android.bean.City
import com.brinonor.android.global.SimpleViewHolder

import me.yokeyword.indexablerv.IndexableAdapter

/**
 * 城市列表适配器
 *
 */
class CityAdapter : IndexableAdapter<City>() {

    var onItemClickCallback: ((city: City) -> Unit)? = null
    /**
     * JvmName avoids a clash with the setter that the var property already generates. Both store
     * the same callback.
     */
    @JvmName("setOnItemClickCallbackFn") fun setOnItemClickCallback(callback: (city: City) -> Unit) { onItemClickCallback = callback }

    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.item_city_title)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return SimpleViewHolder.createViewHolder(parent, R.layout.item_city_content)
    }

    /**
     * The cast holds because onCreateContentViewHolder builds a SimpleViewHolder.
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, city: City) {
        val viewHolder = holder as SimpleViewHolder
        viewHolder.itemView.findViewById<TextView>(R.id.cityName).text = city.name
        // The callback is read at tap time, so a callback set after binding still applies. While
        // it is null, a tap does nothing.
        viewHolder.itemView.setOnClickListener {
            this.onItemClickCallback?.invoke(city)
        }
    }

    /**
     * indexTitle is the index label that the library passes for this group of cities.
     */
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String) {
        val titleHolder = holder as SimpleViewHolder
        titleHolder.itemView.findViewById<TextView>(R.id.cityTitle).text = indexTitle
    }

}
