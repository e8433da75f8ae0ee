// Stand-in for the Agora MediaPlayer Kit's RTC publish plugin (native-only, can't run on the JVM): only the members this app calls.
package io.agora;

import io.agora.mediaplayer.AgoraMediaPlayerKit;
import io.agora.rtc.RtcEngine;

/** Keeps which player is attached to which engine and what it publishes into the channel. */
public class RtcChannelPublishHelper {
    private static final RtcChannelPublishHelper instance = new RtcChannelPublishHelper();

    public AgoraMediaPlayerKit player;
    public RtcEngine rtcEngine;
    public boolean videoPublished, audioPublished;
    public int microphoneVolume = 100, movieVolume = 100;

    public static RtcChannelPublishHelper getInstance() {
        return instance;
    }

    public void attachPlayerToRtc(AgoraMediaPlayerKit player, RtcEngine rtcEngine) {
        this.player = player;
        this.rtcEngine = rtcEngine;
    }

    /**
     * Only sets a flag here; the real helper pushes the player's video into the engine.
     */
    public void publishVideo() {
        videoPublished = true;
    }

    public void publishAudio() {
        audioPublished = true;
    }

    public void unpublishVideo() {
        videoPublished = false;
    }

    public void unpublishAudio() {
        audioPublished = false;
    }

    public void adjustPublishSignalVolume(int microphoneVolume, int movieVolume) {
        this.microphoneVolume = microphoneVolume;
        this.movieVolume = movieVolume;
    }

    public void detachPlayerFromRtc() {
        player = null;
        rtcEngine = null;
    }

    public void release() {
        detachPlayerFromRtc();
        videoPublished = audioPublished = false;
    }
}
