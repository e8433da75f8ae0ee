/*
 * Configures the shared RTC engine for a live-broadcast room, picking broadcaster or audience
 * setup from a role flag. Both branches set the live broadcasting channel profile and dual-stream
 * mode; only the broadcaster branch also enables video.
 */
package io.agora.sdk.strategy.context;

import android.content.Context;

import io.agora.base.Callback;
import io.agora.rtc.Constants;
import io.agora.sdk.manager.RtcManager;
import io.agora.sdk.strategy.ChannelStrategy;

public class LiveRoomContext extends RoomContext {

    Boolean role = false; // 默认直播听众

    public LiveRoomContext(Context context, ChannelStrategy strategy) {
        super(context, strategy);
    }

    /**
     * Passing true selects the broadcaster setup in preConfig, and false selects the audience
     * setup.
     */
    public LiveRoomContext(Context context, ChannelStrategy strategy, Boolean role) {
        super(context, strategy);
        this.role = role;
    }

    @Override
    void preConfig() {
        // Auto-unboxes role, so a null role passed to the three-argument constructor throws
        // NullPointerException here.
        if (role) { // 主播
            // 频道模式
            RtcManager.instance().setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // 自己的类型
            RtcManager.instance().setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            // 开始双流模式
            RtcManager.instance().enableDualStreamMode(true);
            // 视频模式
            RtcManager.instance().enableVideo();
        } else { // 观众
            RtcManager.instance().setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            RtcManager.instance().setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
            RtcManager.instance().enableDualStreamMode(true);
        }
    }

    @Override
    public void checkChannelEnterable(Callback<Boolean> callback) {
    }
}
