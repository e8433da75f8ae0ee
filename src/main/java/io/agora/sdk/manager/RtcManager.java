package io.agora.sdk.manager;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoEncoderConfiguration;

import static io.agora.rtc.video.VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
import static io.agora.rtc.video.VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE;
import static io.agora.rtc.video.VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
import static io.agora.rtc.video.VideoEncoderConfiguration.STANDARD_BITRATE;

/**
 * The app's single RTC engine. init must run first (App.onCreate); init again replaces the engine.
 */
public class RtcManager {
    private static final RtcManager instance = new RtcManager();

    private RtcEngine sdk;

    public static RtcManager instance() {
        return instance;
    }

    public void init(Context context, String appId) {
        release();
        sdk = RtcEngine.create(context, appId, null);
    }

    public RtcEngine getSdk() {
        return sdk;
    }

    public void registerListener(IRtcEngineEventHandler listener) {
        sdk.addHandler(listener);
    }

    public void unregisterListener(IRtcEngineEventHandler listener) {
        sdk.removeHandler(listener);
    }

    public void joinChannel(String token, String channelId, int uid) {
        sdk.joinChannel(token, channelId, null, uid);
    }

    public void leaveChannel() {
        sdk.leaveChannel();
    }

    public void release() {
        if (sdk != null) {
            sdk.destroy();
            sdk = null;
        }
    }

    public void setChannelProfile(int profile) {
        sdk.setChannelProfile(profile);
    }

    public void setClientRole(int role) {
        sdk.setClientRole(role);
    }

    public void enableDualStreamMode(boolean enabled) {
        sdk.enableDualStreamMode(enabled);
    }

    public void enableVideo() {
        sdk.enableVideo();
    }

    public void switchCamera() {
        sdk.switchCamera();
    }

    public SurfaceView createRendererView(Context context) {
        return RtcEngine.CreateRendererView(context);
    }

    /** Portrait rooms: 720x960. */
    public void setNormalConfig() {
        sdk.setVideoEncoderConfiguration(new VideoEncoderConfiguration(720, 960, FRAME_RATE_FPS_30, STANDARD_BITRATE, ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    /** Landscape rooms: 960x720. */
    public void setLandConfig() {
        sdk.setVideoEncoderConfiguration(new VideoEncoderConfiguration(960, 720, FRAME_RATE_FPS_30, STANDARD_BITRATE, ORIENTATION_MODE_FIXED_LANDSCAPE));
    }

    /** Pushes the channel, mixed by the live transcoding, to a CDN. */
    public void addPublishStreamUrl(String url) {
        sdk.addPublishStreamUrl(url, true);
    }

    public void removePublishStreamUrl(String url) {
        sdk.removePublishStreamUrl(url);
    }

    public void setLiveTranscoding(LiveTranscoding transcoding) {
        sdk.setLiveTranscoding(transcoding);
    }
}
