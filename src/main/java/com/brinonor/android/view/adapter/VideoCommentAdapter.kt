/*
 * Binds each comment record from the adapter's data list into a row of layout_class_comment: it
 * loads the avatar with Glide, fills in the name, time and text, and installs a long-press
 * listener. That listener hands the item to onItemClickCallback only when the stored user matches
 * the comment's user_id.
 */
package com.brinonor.android.view.adapter

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetVideoCommentListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.SimpleViewHolder
import kotlinx.android.synthetic.main.layout_class_comment.view.*

class VideoCommentAdapter : CommonAdapter<GetVideoCommentListReturnInfo>(R.layout.layout_class_comment) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // If data is null, nothing is bound, so a recycled row keeps the content it showed before.
        data?.apply {
            val item = this[position]
            GlideApp.with(holder.context)
                .load(item.avatar_url)
                .into(holder.itemView.headView)

            holder.itemView.nameTV.text = item.nickname
            holder.itemView.commentTimeTV.text = item.add_time
            holder.itemView.descriptionTV.text = item.desc
            holder.itemView.setOnLongClickListener {
                // The user is read when the press happens, not at bind time, so a login change
                // after binding is taken into account.
                val  userInfo = PreferenceUtil.getUserInfo()
                // only the author of the comment gets the long-press callback
                if(userInfo?.user_id == item.user_id){
                    onItemClickCallback?.invoke(item)
                }
                // Returning true consumes every long press, so no click follows even when the
                // callback is skipped.
                true
            }
        }
    }
}
