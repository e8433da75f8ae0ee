// Stand-in for the Agora RTM SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Channels of this process with the same id form one channel: messages and member joins/leaves
 * reach the other members' listeners, directly on the calling thread.
 */
public class RtmChannel {
    private static final List<RtmChannel> joined = new CopyOnWriteArrayList<>();

    private final RtmClient client;
    private final String id;
    private final RtmChannelListener listener;
    private RtmChannelMember member;

    RtmChannel(RtmClient client, String id, RtmChannelListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    public void join(ResultCallback<Void> callback) {
        if (client.userId == null) {
            RtmClient.done(callback, new ErrorInfo(102, "JOIN_CHANNEL_ERR_NOT_LOGGED_IN"));
            return;
        }
        // A second join is not rejected here, unlike the SDK, and adds this channel to the list
        // twice.
        member = new RtmChannelMember();
        for (RtmChannel other : others()) other.listener.onMemberJoined(member);
        joined.add(this);
        RtmClient.done(callback, null);
    }

    public void leave(ResultCallback<Void> callback) {
        if (joined.remove(this)) {
            for (RtmChannel other : others()) other.listener.onMemberLeft(member);
        }
        RtmClient.done(callback, null);
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        if (!joined.contains(this)) {
            RtmClient.done(callback, new ErrorInfo(5, "CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL"));
            return;
        }
        for (RtmChannel other : others()) other.listener.onMessageReceived(message, member);
        RtmClient.done(callback, null);
    }

    private List<RtmChannel> others() {
        List<RtmChannel> others = new ArrayList<>();
        for (RtmChannel channel : joined) {
            if (channel != this && channel.id.equals(id)) others.add(channel);
        }
        return others;
    }
}
