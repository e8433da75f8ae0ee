/*
 * Binds each live entry of a speaker's list into an item_live row. The cover and avatar load
 * through Glide, and the name and theme are set as text. A lock icon marks password-protected
 * lives, and a status icon and label are picked from the status code. Row taps go to the inherited
 * item-click callback. The delete icon is shown, and wired to onDeleteCallback, only when the
 * stored user's id equals the entry's speaker_id. Listeners read the callback fields when clicked,
 * so a callback set after binding still takes effect.
 */
package com.brinonor.android.view.adapter

import android.view.View
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.SpeakerHomeLiveInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.SimpleViewHolder
import kotlinx.android.synthetic.main.item_live.view.*

class SpeakerCenterLiveListAdapter : CommonAdapter<SpeakerHomeLiveInfo>(R.layout.item_live) {
    var onDeleteCallback: ((SpeakerHomeLiveInfo) -> Unit)? = null
    // The explicit JVM name stops this method from clashing with the property's generated setter,
    // which has the same JVM signature.
    @JvmName("setOnDeleteCallbackFn") fun setOnDeleteCallback(callback: (SpeakerHomeLiveInfo) -> Unit) { onDeleteCallback = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val userInfo = PreferenceUtil.getUserInfo()
            val userId = userInfo?.user_id
            val channelInfo = it[position]
            GlideApp.with(holder.context).load(channelInfo.image_url).into(holder.itemView.liveCover)
            GlideApp.with(holder.context).load(channelInfo.avatar_url)
                .into(holder.itemView.liveAvatar)
            holder.itemView.liveNameTV.text = channelInfo.nickname
            holder.itemView.liveRoomNameTV.text = channelInfo.theme
            // Only has_password == 1 shows the lock, and any other value hides it. Both branches
            // set visibility so a reused row keeps no old state.
            if (channelInfo.has_password == 1) {
                holder.itemView.lockIV.visibility = View.VISIBLE
            } else {
                holder.itemView.lockIV.visibility = View.GONE
            }
            when (channelInfo.status) {
                1 -> {
                    holder.itemView.liveStatusIV.setImageResource(R.drawable.icon_living)
                    holder.itemView.liveStatusTV.text = "直播中"
                }
                2 -> {
                    holder.itemView.liveStatusIV.setImageResource(R.drawable.icon_prepare_live)
                    holder.itemView.liveStatusTV.text = "预热中"
                }
                3 -> {
                    holder.itemView.liveStatusIV.setImageResource(R.drawable.icon_record)
                    // Status 3 shows the replay label only when has_record is 1, and the ended
                    // label otherwise.
                    if (channelInfo.has_record == 1) {
                        holder.itemView.liveStatusTV.text = "回放"
                    } else {
                        holder.itemView.liveStatusTV.text = "已结束"
                    }
                }
            }
            holder.itemView.setOnClickListener {
                onItemClickCallback?.invoke(channelInfo)
            }
            // Only the speaker who owns the live can delete it
            if(userId == null || userId != channelInfo.speaker_id){
                holder.itemView.iconDelete.visibility = View.GONE
            }else {
                holder.itemView.iconDelete.visibility = View.VISIBLE
                holder.itemView.iconDelete.setOnClickListener {
                    onDeleteCallback?.invoke(channelInfo)
                }
            }
        }
    }
}
