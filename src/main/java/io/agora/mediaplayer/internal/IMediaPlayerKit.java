package io.agora.mediaplayer.internal;

import android.view.View;

import io.agora.mediaplayer.AudioFrameObserver;
import io.agora.mediaplayer.Constants;
import io.agora.mediaplayer.MediaPlayerObserver;
import io.agora.mediaplayer.VideoFrameObserver;
import io.agora.mediaplayer.data.MediaStreamInfo;

/**
 * The Interface IMediaPlayerKit.
 */
public interface IMediaPlayerKit {
    /**
     * Open.
     *
     * @param url        the url
     * @param startPos the start time
     * @return the int
     */
    int open(String url, long startPos);

    /**
     * Play.
     *
     * @return the int
     */
    int play();

    /**
     * Pause.
     *
     * @return the int
     */
    int pause();

    /**
     * Stop.
     *
     * @return the int
     */
    int stop();

    /**
     * Destroy.
     *
     * @return the int
     */
    int destroy();

    /**
     * Gets the state.
     *
     * @return the int
     */
    int getState();

    /**
     * Gets the duration.
     *
     * @return the long
     */
    long getDuration();

    /**
     * Gets the play position.
     *
     * @return the long
     */
    long getPlayPosition();

    /**
     * Gets the stream count.
     *
     * @return the int
     */
    int getStreamCount();

    /**
     * Gets the stream information.
     *
     * @param index the stream index
     * @return the stream information
     */
    MediaStreamInfo getStreamInfo(int index);

    /**
     * Change play back speed.
     *
     * @param speed the speed
     * @return the int
     */
    int changePlaybackSpeed(Constants.MediaPlayerPlaySpeed speed);

    /**
     * Select audio track.
     *
     * @param index the index
     * @return the int
     */
    int selectAudioTrack(int index);

    /**
     * Seek.
     *
     * @param newPos the new position
     * @return the int
     */
    int seek(long newPos);

    /**
     * Sets the view.
     *
     * @param view the view
     * @return the int
     */
    int setView(View view);

    /**
     * Sets the render mode.
     *
     * @param mode the mode
     * @return the int
     */
    int setRenderMode(int mode);

    /**
     * Mutes or unmutes this player's output. Returns a result code rather than throwing, like the
     * other calls in this interface.
     */
    int mute(boolean muted);

    /**
     * Reports the mute flag last set through mute(boolean).
     */
    boolean isMuted();

    /**
     * Sets the playout volume of this player. The accepted range is decided by the implementation,
     * so check the returned code instead of assuming the value was applied.
     */
    int adjustPlayoutVolume(int volume);

    /**
     * Returns the playout volume as the implementation currently holds it. This is not necessarily
     * the last value passed to adjustPlayoutVolume.
     */
    int getPlayoutVolume();

    /**
     * Register player observer.
     *
     * @param observer the observer
     * @return the int
     */
    int registerPlayerObserver(MediaPlayerObserver observer);

    /**
     * Unregister a player observer.
     *
     * @param observer the MediaPlayerObserver to remove
     * @return the result code of the unregister operation
     */
    int unRegisterPlayerObserver(MediaPlayerObserver observer);

    /**
     * Register audio frame observer.
     *
     * @param observer the AudioFrameObserver to register
     * @return the result code of the register operation
     */
    int registerAudioFrameObserver(AudioFrameObserver observer);

    /**
     * Unregister an audio frame observer.
     *
     * @param observer the AudioFrameObserver to remove
     */
    void unRegisterAudioFrameObserver(AudioFrameObserver observer);

    /**
     * Register video frame observer.
     *
     * @param observer the VideoFrameObserver to register
     * @return the result code of the register operation
     */
    int registerVideoFrameObserver(VideoFrameObserver observer);

    /**
     * Unregister a video frame observer.
     *
     * @param observer the VideoFrameObserver to remove
     */
    void unRegisterVideoFrameObserver( VideoFrameObserver observer);

    /**
     * Sets player option.
     *
     * @param key   the key
     * @param value the value
     * @return the int
     */
    int setPlayerOption(String key, int value);

    /**
     * Sets filter log.
     *
     * @param filter the filter
     * @return the int
     */
    int setLogFilter(int filter);
}
