/*
 * Runs when the user confirms ending co-hosting from TogetherButtonClickListener's dialog. It
 * sends the end message over RTM, clears the co-hosting views and the isLiveTogether flag, and
 * makes the RTC client an audience member again. It then switches back to the pulled live stream.
 * Sender id and nickname come from the listener, and -1 is sent when the id is null.
 */
package com.brinonor.android.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.brinonor.android.R
import com.brinonor.android.global.toast
import io.agora.rtc.Constants
import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.manager.RtcManager
import io.agora.sdk.manager.RtmManager

class EndTogetherConfirmAction(private val listener: TogetherButtonClickListener): () -> Unit {
    override fun invoke() {
        val msg = ChannelMsg()
        msg.userId = listener.userId ?: -1
        msg.nickName = listener.userInfo?.nickname
        msg.type = "结束连麦"
        RtmManager.instance().sendMessage(msg.toJsonString())
        listener.activity.findViewById<FrameLayout>(R.id.secondLiveContainer)?.visibility = View.GONE
        listener.activity.findViewById<FrameLayout>(R.id.secondLiveContainer)?.removeAllViews()
        listener.activity.findViewById<TextView>(R.id.liveTogether)?.text = "申请连麦"
        listener.activity.isLiveTogether = false
        // In the RTC channel, the audience role stops this client from publishing audio and video.
        RtcManager.instance().setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        listener.activity.findViewById<Group>(R.id.fullBtn).visibility = View.VISIBLE
        toast("连麦已结束")
        listener.activity.confirmDialog?.dismiss()
        // Unlike EndTogetherUserConfirmAction, this path also empties and hides liveContainer,
        // mutes remote RTC streams and reloads the activity's liveUrl.
        listener.activity.findViewById<FrameLayout>(R.id.liveContainer).removeAllViews()
        listener.activity.findViewById<FrameLayout>(R.id.liveContainer).visibility = View.GONE
        RtcManager.instance().sdk.muteAllRemoteAudioStreams(true)
        RtcManager.instance().sdk.muteAllRemoteVideoStreams(true)
        listener.activity.loadLive(listener.activity.liveUrl)
    }
}
