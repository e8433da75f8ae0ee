package com.brinonor.android.view

import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.manager.RtmManager

/**
 * Sends the reject reply by reusing the reply message built for the request, so its fields carry
 * over and only the type changes.
 */
class RejectLinkAction(
        private val channelMsg: ChannelMsg,
        private val activity: LiveActivity
) : () -> Unit {
    override fun invoke() {
        channelMsg.type = "拒绝连麦"
        RtmManager.instance().sendMessage(channelMsg.toJsonString())
        activity.confirmDialog?.dismiss()
    }

}
