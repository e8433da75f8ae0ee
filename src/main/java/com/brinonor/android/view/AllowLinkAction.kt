/*
 * Accepts a link request: it unmutes all remote audio and video, changes the type on the incoming
 * message and sends it back over RTM, then shows the finish button. Clicking that button opens a
 * confirmation dialog. Confirming sends a new end message, hides the button, mutes remote streams
 * again and restores the single-publisher layout. The activity's confirmDialog field is shared
 * state: a click creates no new dialog while one is showing, and the callbacks dismiss whatever
 * dialog the field holds.
 */
package com.brinonor.android.view

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.bean.UserInfo
import com.brinonor.android.view.widget.ConfirmDialog
import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.manager.RtcManager
import io.agora.sdk.manager.RtmManager

class AllowLinkAction(
        private val channelMsg: ChannelMsg,
        private val userId: Int?,
        private val userInfo: UserInfo?,
        private val activity: LiveActivity
) : () -> Unit {
    override fun invoke() {
        // Remote streams are unmuted here, and the confirm callback below mutes both again.
        RtcManager.instance().sdk.muteAllRemoteAudioStreams(false)
        RtcManager.instance().sdk.muteAllRemoteVideoStreams(false)
        // The received message object is changed in place, so the reply keeps its other fields and
        // only the type differs.
        channelMsg.type = "允许连麦"
        RtmManager.instance().sendMessage(channelMsg.toJsonString())
        activity.findViewById<TextView>(R.id.finishLiveTogether)?.visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.finishLiveTogether)?.setOnClickListener {
            val dialog = activity.confirmDialog
            // `!= true` treats a null dialog as not showing, so the first click builds one, while
            // a click during display does nothing.
            if (dialog?.isShowing != true) {
                // Dialog layout mode: 1 for portrait, 2 otherwise
                val orientation = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
                val confirmDialog = ConfirmDialog(activity, "确认要结束连麦么？", orientation)
                activity.confirmDialog = confirmDialog
                confirmDialog.setOnItemClickCallBack {
                    activity.findViewById<TextView>(R.id.finishLiveTogether)?.visibility = View.GONE
                    val layoutChannelMsg = ChannelMsg()
                    // A null userId is sent as -1 in the end message.
                    layoutChannelMsg.userId = userId ?: -1
                    layoutChannelMsg.nickName = userInfo?.nickname
                    layoutChannelMsg.type = "结束连麦"
                    RtmManager.instance().sendMessage(layoutChannelMsg.toJsonString())
                    activity.confirmDialog?.dismiss()
                    RtcManager.instance().sdk.muteAllRemoteAudioStreams(true)
                    RtcManager.instance().sdk.muteAllRemoteVideoStreams(true)
                    activity.setOneLandPublishLayoutConfig()
                }
                confirmDialog.setOnCancelClickCallBack {
                    activity.confirmDialog?.dismiss()
                }
                confirmDialog.show(activity)
            }
        }
        // This runs once, right after the listener is attached, not on click, and closes any
        // dialog the activity holds at that moment.
        activity.confirmDialog?.dismiss()
    }

}
