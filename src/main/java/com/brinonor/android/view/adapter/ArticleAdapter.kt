/*
 * Binds each article entry into a row whose only content is a cover image loaded from the entry's
 * image URL, and sends row taps to the inherited item-click callback.
 */
package com.brinonor.android.view.adapter

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetArticleListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.item_article.view.*

class ArticleAdapter:CommonAdapter<GetArticleListReturnInfo>(R.layout.item_article){

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val info = it[position]
            // Glide loads the cover asynchronously into the row's image view, using the holder's
            // context.
            GlideApp.with(holder.context)
                .load(info.image_url)
                .into(holder.itemView.articleCover)
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(info)
            }
        }
    }
}
