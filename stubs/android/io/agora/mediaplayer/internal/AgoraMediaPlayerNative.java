// Stand-in for the Agora MediaPlayer Kit's libAgoraMediaPlayer.so (native-only, can't run on the JVM): the native calls AgoraMediaPlayer makes.
package io.agora.mediaplayer.internal;

import io.agora.mediaplayer.data.MediaStreamInfo;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Decodes nothing: it keeps the player's state and reports each change to AgoraMediaPlayer.postEvent
 * as the native player does; opening a source completes at once.
 */
class AgoraMediaPlayerNative {
    private static long lastId;
    private Object player; // the WeakReference handed to nativeSetupPlayer
    private int state;
    private long position;
    private boolean muted;
    private int volume = 100;

    void nativeSetupPlayer(Object invickPlayer, Object context, ByteBuffer videoBuf, ByteBuffer audioBuf) {
        player = invickPlayer;
        ((AgoraMediaPlayer) this).mNativeMediaPlayerId = ++lastId; // 0 would mark it destroyed
    }

    int nativeOpen(String source, long startPos) {
        position = startPos;
        return changeState(2); // PLAYER_STATE_OPEN_COMPLETED
    }

    int nativePlay() {
        return changeState(3); // PLAYER_STATE_PLAYING
    }

    int nativePause() {
        return changeState(4); // PLAYER_STATE_PAUSED
    }

    int nativeStop() {
        return changeState(6); // PLAYER_STATE_STOPPED
    }

    int nativeSeek(long newPos) {
        position = newPos;
        return post(2, 0, 1); // PLAYER_EVENT, PLAYER_EVENT_SEEK_COMPLETE
    }

    /**
     * Ignores the surface, so nothing is drawn; the native player renders video into it.
     */
    int nativeSetview(Object surface) {
        return 0;
    }

    int nativeMute(boolean muted) {
        this.muted = muted;
        return 0;
    }

    boolean nativeIsmuted() {
        return muted;
    }

    int nativeAdjustPlayoutVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    int nativeGetPlayoutVolume() {
        return volume;
    }

    int nativeSetPlayerOption(String key, int value) {
        return 0;
    }

    int nativeChangePlaybackSpeed(int speed) {
        return 0;
    }

    int nativeSelectAudioTrack(int index) {
        return 0;
    }

    int nativeSetLogFilter(int level) {
        return 0;
    }

    int nativeGetPlayPosition() {
        return (int) position;
    }

    /**
     * Always 0 here; the native player reports the opened media's length.
     */
    int nativeGetDuration() {
        return 0;
    }

    int nativeGetState() {
        return state;
    }

    int nativeSetRenderMode(int renderMode) {
        return 0;
    }

    int nativeDestory() {
        player = null;
        return 0;
    }

    int nativeGetStreamCount() {
        return 0;
    }

    int nativeEnableVideoFrameCallback(boolean enable) {
        return 0;
    }

    int nativeEnableAudioFrameCallback(boolean enable) {
        return 0;
    }

    MediaStreamInfo nativeGetStreamInfo(int index) {
        return null;
    }

    private int changeState(int newState) {
        state = newState;
        return post(0, newState, 0); // PLAYER_STATE_CHANGED
    }

    /** Calls the private static AgoraMediaPlayer.postEvent, as the native side does through JNI. */
    private int post(int what, int state, int value) {
        if (player == null) return -6; // PLAYER_ERROR_OBJ_NOT_INITIALIZED
        try {
            Method postEvent = AgoraMediaPlayer.class.getDeclaredMethod("postEvent", CallbackMessage.class);
            postEvent.setAccessible(true);
            postEvent.invoke(null, new CallbackMessage(what, state, 0, value, null, player));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}
