// Stand-in for the Agora RTM SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtm;

import android.content.Context;

/**
 * One logged-in user. Callbacks run directly on the calling thread.
 */
public class RtmClient {
    String userId;

    public static RtmClient createInstance(Context context, String appId) {
        return new RtmClient();
    }

    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (this.userId != null) {
            done(callback, new ErrorInfo(8, "LOGIN_ERR_ALREADY_LOGIN"));
            return;
        }
        this.userId = userId;
        done(callback, null);
    }

    /**
     * Joined channels stay joined here; in the SDK, logging out also leaves them.
     */
    public void logout(ResultCallback<Void> callback) {
        userId = null;
        done(callback, null);
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        return new RtmChannel(this, channelId, listener);
    }

    public RtmMessage createMessage(String text) {
        RtmMessage message = new RtmMessage();
        message.setText(text);
        return message;
    }

    public void release() {
        logout(null);
    }

    static void done(ResultCallback<Void> callback, ErrorInfo error) {
        if (callback == null) return;
        if (error == null) callback.onSuccess(null);
        else callback.onFailure(error);
    }
}
