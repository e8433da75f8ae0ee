/*
 * Binds each LiveListReturnInfo in the adapter's data to an item_live row. GlideApp loads the
 * cover and avatar images, and the name and theme text are set. A lock icon and a status icon with
 * its label are driven by two integer fields. Taps on the cover go to the inherited item callback,
 * and taps on the name group go to the speaker callback that the host sets.
 */
package com.brinonor.android.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.LiveListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class LiveListAdapter: CommonAdapter<LiveListReturnInfo>(R.layout.item_live){
    var onSpeakerClickCallBack: ((LiveListReturnInfo) -> Unit)? = null
    /**
     * The property already gets a JVM setter with this name and signature, so this function is
     * renamed for the JVM to avoid a clash. Kotlin callers still use the name as written.
     */
    @JvmName("setOnSpeakerClickCallBackFn") fun setOnSpeakerClickCallBack(callback: (LiveListReturnInfo) -> Unit) { onSpeakerClickCallBack = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // When data is null nothing is bound, so the row keeps whatever its views last showed.
        data?.let {
            val info = it[position]
            GlideApp.with(holder.context).load(info.image_url).into(holder.itemView.findViewById<ImageView>(R.id.liveCover))
            GlideApp.with(holder.context).load(info.avatar_url).into(holder.itemView.findViewById<CircleImageView>(R.id.liveAvatar))

            holder.itemView.findViewById<TextView>(R.id.liveNameTV).apply {
                setText(info.nickname)
            }
            holder.itemView.findViewById<TextView>(R.id.liveRoomNameTV).apply {
                setText(info.theme)
            }

            // Only the value 1 shows the lock. Every other value hides it, which also clears a
            // lock left over from a recycled row.
            if (info.has_password == 1) {
                holder.itemView.findViewById<ImageView>(R.id.lockIV).apply {
                    visibility = View.VISIBLE
                }
            } else {
                holder.itemView.findViewById<ImageView>(R.id.lockIV).apply {
                    visibility = View.GONE
                }
            }
            // Statuses 1, 2 and 3 each set their own icon and label. Any other value changes
            // neither view.
            when (info.status) {
                1 -> {
                    holder.itemView.findViewById<ImageView>(R.id.liveStatusIV).setImageResource(R.drawable.icon_living)
                    holder.itemView.findViewById<TextView>(R.id.liveStatusTV).apply {
                        setText("直播中")
                    }


                }
                2 -> {
                    holder.itemView.findViewById<ImageView>(R.id.liveStatusIV).setImageResource(R.drawable.icon_prepare_live)
                    holder.itemView.findViewById<TextView>(R.id.liveStatusTV).apply {
                        setText("预热中")
                    }

                }
                3 -> {
                    holder.itemView.findViewById<ImageView>(R.id.liveStatusIV).setImageResource(R.drawable.icon_record)
                    holder.itemView.findViewById<TextView>(R.id.liveStatusTV).apply {
                        setText("回放")
                    }

                }
            }


            // These listeners are set again on every bind and replace the earlier ones, so a
            // recycled row reports the item it now shows.
            holder.itemView.findViewById<ImageView>(R.id.liveCover).setOnClickListener {
                onItemClickCallback?.invoke(info)
            }

            holder.itemView.findViewById<ConstraintLayout>(R.id.nameGroup).setOnClickListener {
                onSpeakerClickCallBack?.invoke(info)
            }
        }
    }
}
