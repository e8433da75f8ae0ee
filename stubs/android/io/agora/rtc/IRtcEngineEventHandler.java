// Stand-in for the Agora RTC SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
    }

    /**
     * RtcStats has no fields here, unlike the SDK's.
     */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onStreamPublished(String url, int error) {
    }
}
