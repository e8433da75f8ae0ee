/*
 * Runs when the user confirms ending co-hosting from the exit button's dialog. It sends the end
 * message over RTM with the given id (-1 if null) and nickname. It then hides and empties
 * secondLiveContainer, resets the button text and isLiveTogether, returns the RTC client to
 * audience and shows fullBtn again. It leaves liveContainer and the stream alone and does not
 * finish the activity; a later exit tap finishes it, because isLiveTogether is now false.
 */
package com.brinonor.android.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.brinonor.android.R
import com.brinonor.android.bean.UserInfo
import com.brinonor.android.global.toast
import io.agora.rtc.Constants
import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.manager.RtcManager
import io.agora.sdk.manager.RtmManager

class EndTogetherUserConfirmAction(private val listener: ExitButtonClickListener,
                                   private val userId: Int?,
                                   private val userInfo: UserInfo?): () -> Unit {
    override fun invoke() {
        val msg = ChannelMsg()
        msg.userId = userId ?: -1
        msg.nickName = userInfo?.nickname
        msg.type = "结束连麦"
        RtmManager.instance().sendMessage(msg.toJsonString())
        listener.activity.findViewById<FrameLayout>(R.id.secondLiveContainer)?.visibility = View.GONE
        listener.activity.findViewById<FrameLayout>(R.id.secondLiveContainer)?.removeAllViews()
        listener.activity.findViewById<TextView>(R.id.liveTogether)?.text = "申请连麦"
        listener.activity.isLiveTogether = false
        RtcManager.instance().setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        listener.activity.findViewById<Group>(R.id.fullBtn).visibility = View.VISIBLE
        toast("连麦已结束")
        listener.activity.confirmDialog?.dismiss()
    }
}
