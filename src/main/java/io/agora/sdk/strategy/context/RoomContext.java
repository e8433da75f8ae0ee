/*
 * Bridges engine callbacks from RtcManager (the IRtcEngineEventHandler overrides) and strategy
 * callbacks (ChannelEventListener) into RoomEventListener calls. Each override wraps its call in
 * an Event and hands it to post, which queues it on a main-looper Handler and reads the listener
 * only when the task runs. Callers set the listener, call joinChannel, and finish with release.
 */
package io.agora.sdk.strategy.context;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.agora.base.Callback;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.sdk.bean.msg.ChannelMsg;
import io.agora.sdk.manager.RtcManager;
import io.agora.sdk.strategy.ChannelStrategy;

/**
 * A room: configures the engine, joins through its strategy and raises the RTC and channel events
 * as RoomEventListener callbacks on the main thread. Nothing is raised after release.
 */
public abstract class RoomContext extends IRtcEngineEventHandler implements ChannelStrategy.ChannelEventListener {

    private interface Event {
        void raise(RoomEventListener listener);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final Context context;
    protected final ChannelStrategy strategy;
    private RoomEventListener listener;

    RoomContext(Context context, ChannelStrategy strategy) {
        this.context = context;
        this.strategy = strategy;
        // Registering here lets messages and member joins from the strategy reach this room from
        // construction on, even before joinChannel.
        strategy.setChannelEventListener(this);
    }

    /** Sets the engine up for this kind of room; runs before the channel is joined. */
    abstract void preConfig();

    public abstract void checkChannelEnterable(Callback<Boolean> callback);

    public void setRoomEventListener(RoomEventListener listener) {
        this.listener = listener;
    }

    public void joinChannel(String token) {
        preConfig();
        // Subscribed before the strategy joins, so engine events raised by the join itself can
        // reach this handler.
        RtcManager.instance().registerListener(this);
        strategy.joinChannel(token);
    }

    public void release() {
        listener = null;
        // The handler belongs to this room, so only its queued events are dropped; with the
        // listener already null, nothing posted before release is delivered after it.
        handler.removeCallbacksAndMessages(null);
        RtcManager.instance().unregisterListener(this);
        strategy.leaveChannel();
    }

    private void post(Event event) {
        handler.post(() -> {
            if (listener != null) event.raise(listener);
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        post(l -> l.onJoinChannelSuccess(channel, uid, elapsed));
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Any remote user joining the engine channel is reported as a screen share joining, with
        // only its uid; elapsed here, and reason in onUserOffline, are not passed on.
        post(l -> l.onScreenShareJoined(uid));
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        post(l -> l.onScreenShareOffline(uid));
    }

    @Override
    public void onStreamPublished(String url, int error) {
        post(l -> l.onStreamPublished(url, error));
    }

    @Override
    public void onChannelMsgReceived(ChannelMsg msg) {
        post(l -> l.onChannelMsgReceived(msg));
    }

    @Override
    public void onMemberJoined() {
        post(RoomEventListener::onMemberJoined);
    }
}
