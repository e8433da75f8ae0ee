/*
 * Public facade over the player. The constructor builds one AgoraMediaPlayer, and each method
 * forwards to it through IMediaPlayerKit, returning the inner result unchanged. Most methods check
 * the inner reference first and answer with a sentinel when it is null: -1 for int and long
 * results, false for isMuted, null for getStreamInfo, and nothing for the void unregister and
 * register-player-observer methods. The facade enforces no call order and keeps no state besides
 * that one reference.
 */
package io.agora.mediaplayer;

import android.content.Context;
import android.view.View;

import io.agora.mediaplayer.data.MediaStreamInfo;
import io.agora.mediaplayer.internal.AgoraMediaPlayer;
import io.agora.mediaplayer.internal.IMediaPlayerKit;

public class AgoraMediaPlayerKit {

    /**
     * Assigned only by the constructor; no method here reassigns it.
     */
    private IMediaPlayerKit mediaPlayer = null;

    /**
     * Building the inner player allocates its direct frame buffers and hands them to
     * nativeSetupPlayer. It also binds event delivery to the constructing thread's Looper, or to
     * the main Looper when that thread has none.
     */
    public AgoraMediaPlayerKit(Context context) {
        mediaPlayer = new AgoraMediaPlayer(context);
    }

    /**
     * startPos goes to the native open unchanged, and so does the returned code.
     */
    public int open(String url, long startPos) {
        if (mediaPlayer == null) {
            return -1;
        }

        return mediaPlayer.open(url, startPos);
    }

    public int play() {
        if (mediaPlayer == null) {
            return -1;
        }

        return mediaPlayer.play();
    }

    public int setView(View v) {
        if ((mediaPlayer == null) && (v == null)) {
            return -1;
        }

        return mediaPlayer.setView(v);
    }

    /**
     * Registering the same observer twice keeps a single entry. State, position, event and
     * metadata callbacks arrive on the Looper chosen when this kit was built.
     */
    public void registerPlayerObserver(MediaPlayerObserver observer) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.registerPlayerObserver(observer);

    }

    public void unregisterPlayerObserver(MediaPlayerObserver observer) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.unRegisterPlayerObserver(observer);
    }

    public int pause() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.pause();
    }

    public int stop() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.stop();
    }

    public int seek(long newPos) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.seek(newPos);
    }

    public int mute(boolean muted) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.mute(muted);
    }

    public boolean isMuted() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isMuted();
    }

    public int adjustPlayoutVolume(int volume) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.adjustPlayoutVolume(volume);
    }

    /**
     * The inner player converts the enum to its integer value before calling native code.
     */
    public int changePlaybackSpeed(Constants.MediaPlayerPlaySpeed speed) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.changePlaybackSpeed(speed);
    }

    /**
     * The inner player masks level with 0x80f, so any bits outside that mask never reach native
     * code.
     */
    public int setLogFilter(int level) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.setLogFilter(level);
    }

    public int selectAudioTrack(int index) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.selectAudioTrack(index);
    }

    /**
     * Package-private, so only code in io.agora.mediaplayer can set player options.
     */
    int setPlayerOption(String key, int value) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.setPlayerOption(key, value);
    }

    public int getPlayoutVolume() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getPlayoutVolume();
    }

    /**
     * Without an inner player this returns -1 as a long, the same sentinel the int methods use.
     */
    public long getPlayPosition() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getPlayPosition();
    }

    public long getDuration() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    public int getState() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getState();
    }

    public int setRenderMode(int mode) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.setRenderMode(mode);
    }

    public int getStreamCount() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getStreamCount();
    }

    public MediaStreamInfo getStreamInfo(int index) {
        if (mediaPlayer == null) {
            return null;
        }
        return mediaPlayer.getStreamInfo(index);
    }


    /**
     * The inner player clears every observer and the view, destroys the native player, drops its
     * buffers, zeroes its id and reports 0.
     */
    public int destroy() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.destroy();
    }

    /**
     * Registering switches native video frame callbacks on, and frames then reach each observer's
     * onFrame.
     */
    public int registerVideoFrameObserver(VideoFrameObserver observer) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.registerVideoFrameObserver(observer);
    }

    public int registerAudioFrameObserver(AudioFrameObserver observer) {
        if (mediaPlayer== null) {
            return -1;
        }
        return mediaPlayer.registerAudioFrameObserver(observer);
    }

    /**
     * Native video frame callbacks are switched off once no video observer remains.
     */
    public void unregisterVideoFrameObserver(VideoFrameObserver observer) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.unRegisterVideoFrameObserver(observer);
    }

    public void unregisterAudioFrameObserver(AudioFrameObserver observer) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.unRegisterAudioFrameObserver(observer);
    }

}
