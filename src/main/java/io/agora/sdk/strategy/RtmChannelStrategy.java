package io.agora.sdk.strategy;

import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmMessage;
import io.agora.sdk.bean.msg.ChannelMsg;
import io.agora.sdk.bean.user.Watcher;
import io.agora.sdk.manager.RtcManager;
import io.agora.sdk.manager.RtmManager;

/**
 * Joins the RTM and the RTC channel of the same name; RTM carries the ChannelMsg messages.
 */
public class RtmChannelStrategy extends ChannelStrategy implements RtmChannelListener {

    public RtmChannelStrategy(String channelId, Watcher local) {
        super(channelId, local);
    }

    @Override
    public void joinChannel(String token) {
        RtmManager.instance().joinChannel(channelId, this);
        RtcManager.instance().joinChannel(token, channelId, local.getUid());
    }

    @Override
    public void leaveChannel() {
        RtmManager.instance().leaveChannel();
        RtcManager.instance().leaveChannel();
    }

    @Override
    public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
        ChannelMsg msg = ChannelMsg.fromJsonString(message.getText());
        if (msg != null && channelEventListener != null) channelEventListener.onChannelMsgReceived(msg);
    }

    @Override
    public void onMemberJoined(RtmChannelMember member) {
        if (channelEventListener != null) channelEventListener.onMemberJoined();
    }

    @Override
    public void onMemberLeft(RtmChannelMember member) {
    }
}
