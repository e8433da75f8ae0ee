// Stand-in for the Agora MediaPlayer Kit (native-only, can't run on the JVM): only the members this app calls.
package io.agora.mediaplayer.internal;

/** An event of the native player, as AgoraMediaPlayer.postEvent receives it. */
public class CallbackMessage {
    private final int what;
    private final int state;
    private final int error;
    private final int value;
    private final byte[] info;
    private final Object nativePlayer;

    public CallbackMessage(int what, int state, int error, int value, byte[] info, Object nativePlayer) {
        this.what = what;
        this.state = state;
        this.error = error;
        this.value = value;
        this.info = info;
        this.nativePlayer = nativePlayer;
    }

    public int getWhat() {
        return what;
    }

    public int getState() {
        return state;
    }

    public int getError() {
        return error;
    }

    public int getValue() {
        return value;
    }

    public byte[] getInfo() {
        return info;
    }

    public Object getNativePlayer() {
        return nativePlayer;
    }
}
