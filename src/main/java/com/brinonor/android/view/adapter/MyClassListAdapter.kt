/*
 * Binds each video entry into an item_class row: Glide loads the cover and avatar images, the name
 * and theme text are set, and the lock, status and delete icons are shown or hidden per item.
 * Cover taps go to the inherited item click callback, while delete taps reach onDeleteCallback
 * only on rows whose maker_id equals the stored user's id.
 */
package com.brinonor.android.view.adapter

import android.view.View

import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetMakerVideoListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.item_class.view.*

class MyClassListAdapter : CommonAdapter<GetMakerVideoListReturnInfo>(R.layout.item_class) {
    var onDeleteCallback: ((GetMakerVideoListReturnInfo) -> Unit)? = null
    // Renamed on the JVM because the property's generated setter already has the signature
    // setOnDeleteCallback(Function1).
    @JvmName("setOnDeleteCallbackFn") fun setOnDeleteCallback(callback: (GetMakerVideoListReturnInfo) -> Unit) { onDeleteCallback = callback }

    var onSpeakerClickCallBack: ((GetMakerVideoListReturnInfo) -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let { list ->
            val userId = PreferenceUtil.userInfo?.user_id

            val item = list[position]
            GlideApp.with(holder.context)
                .load(item.image_url)
                .into(holder.itemView.liveCover)
            GlideApp.with(holder.context)
                .load(item.avatar_url)
                .into(holder.itemView.liveAvatar)
            holder.itemView.liveNameTV.text = item.nickname
            holder.itemView.liveRoomNameTV.text = item.theme

            // Only a value of exactly 1 shows the lock; any other value hides it.
            if (item.has_password == 1) {
                holder.itemView.lockIV.visibility = View.VISIBLE
            } else {
                holder.itemView.lockIV.visibility = View.GONE
            }

            // The status badge shows for every status except the exact string "active".
            if (item.status != "active") {
                holder.itemView.statusType.visibility = View.VISIBLE
            } else {
                holder.itemView.statusType.visibility = View.GONE
            }
            holder.itemView.liveCover.setOnClickListener {
                onItemClickCallback?.invoke(item)
            }

            // Only the maker of the video may delete it
            if (userId == null || userId != item.maker_id) {
                // Visibility is set in both branches, so a recycled row never keeps the icon from
                // a previous item.
                holder.itemView.iconDelete.visibility = View.GONE
            } else {
                holder.itemView.iconDelete.visibility = View.VISIBLE
                holder.itemView.iconDelete.setOnClickListener {
                    onDeleteCallback?.invoke(item)
                }
            }
        }
    }
}
