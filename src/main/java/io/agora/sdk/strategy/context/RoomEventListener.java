/*
 * Callback contract that a room context uses to report channel, media, network and class events to
 * its owner.
 */
package io.agora.sdk.strategy.context;

import io.agora.sdk.bean.msg.ChannelMsg;
import io.agora.sdk.bean.user.Speaker;

public interface RoomEventListener {

    void onSpeakerInit(Speaker speaker);

    void onMemberJoined();

    void onScreenShareJoined(int uid);

    void onScreenShareOffline(int uid);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onStreamPublished(String url, int error);

    void onClassStateChanged(boolean start);

    void onNetworkQualityChanged(int ratio);

    /**
     * Reports only the uid and width of the first decoded remote frame, with no height.
     */
    void onFirstRemoteVideoDecoded(int uid, int width);

    void onChannelMsgReceived(ChannelMsg msg);
}
