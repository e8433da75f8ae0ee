// Stand-in for the Agora RTC SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the state it is given. Engines of this process that joined the same channel see each other
 * as a real session would: broadcasters (everyone in a communication channel) are announced to the
 * others through onUserJoined / onUserOffline. Events are raised directly on the calling thread.
 */
public class RtcEngine {
    private static final List<RtcEngine> inChannel = new CopyOnWriteArrayList<>();

    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    public int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    public int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    public String channel;
    public int uid;
    public boolean videoEnabled, localVideoEnabled = true, dualStreamMode, previewing, frontCamera = true;
    public boolean allRemoteAudioMuted, allRemoteVideoMuted;
    public VideoEncoderConfiguration videoEncoderConfiguration;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    public LiveTranscoding liveTranscoding;
    public final Set<String> publishStreamUrls = new LinkedHashSet<>();

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        // Context and appId are unused here, so any app id works; the SDK's create needs a valid
        // app id.
        RtcEngine engine = new RtcEngine();
        engine.addHandler(handler);
        return engine;
    }

    public void destroy() {
        leaveChannel();
        handlers.clear();
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public void addHandler(IRtcEngineEventHandler handler) {
        if (handler != null) handlers.add(handler);
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        boolean wasSeen = seen();
        clientRole = role;
        if (channel != null && wasSeen != seen()) tellOthers(seen(), Constants.USER_OFFLINE_BECOME_AUDIENCE);
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) return -17; // ERR_JOIN_CHANNEL_REJECTED
        channel = channelName;
        // The uid is kept as given, so 0 stays 0. The SDK assigns a uid of its own when 0 is
        // passed and reports it in onJoinChannelSuccess. The token is never checked here.
        uid = optionalUid;
        // This fires before joinChannel returns. The SDK reports the join later, once the server
        // has accepted it.
        for (IRtcEngineEventHandler h : handlers) h.onJoinChannelSuccess(channel, uid, 0);
        for (RtcEngine other : inChannel) {
            if (channel.equals(other.channel) && other.seen()) {
                for (IRtcEngineEventHandler h : handlers) h.onUserJoined(other.uid, 0);
            }
        }
        inChannel.add(this);
        if (seen()) tellOthers(true, 0);
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) return 0;
        if (seen()) tellOthers(false, Constants.USER_OFFLINE_QUIT);
        inChannel.remove(this);
        channel = null;
        for (IRtcEngineEventHandler h : handlers) h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    private boolean seen() {
        return channelProfile == Constants.CHANNEL_PROFILE_COMMUNICATION || clientRole == Constants.CLIENT_ROLE_BROADCASTER;
    }

    private void tellOthers(boolean joined, int reason) {
        for (RtcEngine other : inChannel) {
            if (other == this || !channel.equals(other.channel)) continue;
            for (IRtcEngineEventHandler h : other.handlers) {
                if (joined) h.onUserJoined(uid, 0);
                else h.onUserOffline(uid, reason);
            }
        }
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        dualStreamMode = enabled;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        allRemoteVideoMuted = muted;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        videoEncoderConfiguration = config;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int setLiveTranscoding(LiveTranscoding transcoding) {
        liveTranscoding = transcoding;
        return 0;
    }

    public int addPublishStreamUrl(String url, boolean transcodingEnabled) {
        if (url == null || url.isEmpty()) return -2; // ERR_INVALID_ARGUMENT
        publishStreamUrls.add(url);
        // No stream is pushed here, and success is reported at once with error 0. The SDK reports
        // onStreamPublished only after trying to push to the URL, possibly with an error.
        for (IRtcEngineEventHandler h : handlers) h.onStreamPublished(url, 0);
        return 0;
    }

    public int removePublishStreamUrl(String url) {
        return publishStreamUrls.remove(url) ? 0 : -2;
    }
}
