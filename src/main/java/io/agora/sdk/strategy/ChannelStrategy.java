package io.agora.sdk.strategy;

import io.agora.sdk.bean.msg.ChannelMsg;
import io.agora.sdk.bean.user.Watcher;

/**
 * How a room joins and leaves its channel for the local user, and what it hears there.
 */
public abstract class ChannelStrategy {

    /** What a strategy reports; RoomContext passes it on to the screen. */
    public interface ChannelEventListener {
        void onChannelMsgReceived(ChannelMsg msg);

        void onMemberJoined();
    }

    protected final String channelId;
    protected final Watcher local;
    protected ChannelEventListener channelEventListener;

    protected ChannelStrategy(String channelId, Watcher local) {
        this.channelId = channelId;
        this.local = local;
    }

    public void setChannelEventListener(ChannelEventListener listener) {
        channelEventListener = listener;
    }

    public abstract void joinChannel(String token);

    public abstract void leaveChannel();
}
