package io.agora.sdk.manager;

import android.content.Context;

import io.agora.base.Callback;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmClient;

/**
 * The app's single RTM client, logged in as the app user id, and the room channel it is in.
 */
public class RtmManager {
    private static final RtmManager instance = new RtmManager();

    private RtmClient client;
    private RtmChannel channel;
    private boolean connected;

    public static RtmManager instance() {
        return instance;
    }

    public void init(Context context, String appId) {
        release();
        client = RtmClient.createInstance(context, appId);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Succeeds at once when already logged in. */
    public void login(String token, int userId, Callback<Void> callback) {
        if (connected) {
            callback.onSuccess(null);
            return;
        }
        client.login(token, String.valueOf(userId), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                connected = true;
                callback.onSuccess(responseInfo);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                callback.onFailure(new Exception(errorInfo.toString()));
            }
        });
    }

    public void loginOut() {
        client.logout(null);
        connected = false;
    }

    /** Forgets the channel of the last session. */
    public void reset() {
        leaveChannel();
    }

    public void joinChannel(String channelId, RtmChannelListener listener) {
        leaveChannel();
        channel = client.createChannel(channelId, listener);
        channel.join(null);
    }

    public void leaveChannel() {
        if (channel != null) {
            channel.leave(null);
            channel = null;
        }
    }

    public void sendMessage(String text) {
        if (channel != null) {
            channel.sendMessage(client.createMessage(text), null);
        }
    }

    public void release() {
        leaveChannel();
        if (client != null) {
            client.release();
            client = null;
        }
        connected = false;
    }
}
