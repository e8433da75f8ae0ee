/*
 * Binds each ChannelMsg to a row as one line made of the nickname, a full-width colon and the
 * content, with the leading part tinted.
 */
package com.brinonor.android.view.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import io.agora.sdk.bean.msg.ChannelMsg

class LiveMsgAdapter : CommonAdapter<ChannelMsg>(R.layout.layout_live_message){
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.let {
            val msg = it[position]
            val content = msg.nickName + "：" + msg.content
            // The span ends at nickName.length + 1 to take in the one-character separator. For
            // nickname "Ann" the text is "Ann：hi", and indices 0 to 4 are coloured.
            val style = SpannableString(content)
            // colour the nickname and the separator
            style.setSpan(
                ForegroundColorSpan(Color.parseColor("#7FE4F2")),
                0,
                msg.nickName.length + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.itemView.findViewById<TextView>(R.id.contentMsg).setText(style)
        }
    }
}
