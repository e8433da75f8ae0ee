/*
 * Sends a co-hosting request over RTM when the request dialog is confirmed, unless the activity is
 * busy, and closes the dialog either way.
 */
package com.brinonor.android.view

import com.brinonor.android.global.toast
import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.manager.RtmManager

class RequestTogetherConfirmAction(private val listener: TogetherButtonClickListener): () -> Unit {
    override fun invoke() {
        // Busy is checked again here because it can change while the dialog is open.
        if (listener.activity.isBusy) {
            toast("连麦忙线中，请稍后再试")
        } else {
            val msg = ChannelMsg()
            msg.userId = listener.userId ?: -1
            msg.nickName = listener.userInfo?.nickname
            msg.type = "申请连麦"
            RtmManager.instance().sendMessage(msg.toJsonString())
        }
        listener.activity.confirmDialog?.dismiss()
    }
}
