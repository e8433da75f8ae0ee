/*
 * Java side of a native media player. Control calls go straight to native methods, and the native
 * layer calls back through three static entry points. postEvent turns state, position, event and
 * metadata reports into Messages for an InternalEventHandler. That handler converts the integers
 * with ToolUtil and fans them out to MediaPlayerObservers. onVideoFrame and onAudioFrame read
 * frame bytes from two direct ByteBuffers shared with native code at setup and pass them to frame
 * observers. Each callback reaches the player through a WeakReference, and destroy clears the
 * handler and zeroes the id, so events posted or queued after it are dropped.
 */
package io.agora.mediaplayer.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import io.agora.mediaplayer.AudioFrameObserver;
import io.agora.mediaplayer.Constants;
import io.agora.mediaplayer.MediaPlayerObserver;
import io.agora.mediaplayer.VideoFrameObserver;
import io.agora.mediaplayer.data.AudioFrame;
import io.agora.mediaplayer.data.MediaStreamInfo;
import io.agora.mediaplayer.data.VideoFrame;
import io.agora.mediaplayer.utils.ToolUtil;
import io.agora.rtc2.internal.AgoraLog;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgoraMediaPlayer extends AgoraMediaPlayerNative implements IMediaPlayerKit {

    private static final String TAG = AgoraMediaPlayer.class.getSimpleName() + "[player]";

    /**
     * postEvent uses event.getWhat() as Message.what, and handleMessage switches on these codes;
     * any other code is only logged.
     */
    private static final int PLAYER_STATE_CHANGED = 0;
    private static final int POSITION_CHANGED = 1;
    private static final int PLAYER_EVENT = 2;
    private static final int META_DATA = 3;

    private View renderView = null;

    private int mListenerContext;
    private long mNativeAndroidIO;
    private long mNativeMediaDataSource;
    /**
     * destroy zeroes this id, and handleMessage treats 0 as a destroyed player and discards the
     * message.
     */
    public long mNativeMediaPlayerId;
    public long mNativetestrId;
    private static volatile boolean mIsLibLoaded = false;
    public ByteBuffer audioBuffer = null;
    public ByteBuffer videoBuffer = null;
    /**
     * Guards loadLibraries so its body runs at most once per process.
     */
    private static boolean isLoadNative = false;

    private InternalEventHandler mEventHandler;
    /**
     * Copy-on-write lists, so each frame callback iterates a snapshot and observers may register
     * or unregister while frames are being delivered.
     */
    private List<VideoFrameObserver> mVideoFrameOsbservers;
    private List<AudioFrameObserver> mAudioFrameObservers;
    /**
     * A plain list, read by handleMessage on the event Looper's thread.
     */
    private List<MediaPlayerObserver> mPlayerObservers;

    /**
     * Capacity of the shared video buffer; onVideoFrame's width*height*3/2 must not exceed it, or
     * limit throws IllegalArgumentException.
     */
    private static final int VIDEO_DEFAULT_BUFFER_SIZE = 3499200;
    /**
     * This is 8192 bytes. onAudioFrame reads channelNumber*samplesPerChannel*bytesPerChannel
     * bytes, so 2 channels x 480 samples x 2 bytes = 1920.
     */
    private static final int AUDIO_DEFAULT_BUFFER_SIZE = 2048 * 2 * 2;

    /**
     * The direct buffers must exist before nativeSetupPlayer receives them. The WeakReference lets
     * native callbacks find this player without keeping it alive.
     */
    public AgoraMediaPlayer(Context context) {
        loadLibraries();
        AgoraLog.i(TAG, "fild id:" + mNativeMediaPlayerId + " " + mNativetestrId + " " + this);

        videoBuffer = ByteBuffer.allocateDirect(VIDEO_DEFAULT_BUFFER_SIZE);
        audioBuffer = ByteBuffer.allocateDirect(AUDIO_DEFAULT_BUFFER_SIZE);
        nativeSetupPlayer(new WeakReference<>(this), context, videoBuffer, audioBuffer);
        mVideoFrameOsbservers = new CopyOnWriteArrayList<>();
        mAudioFrameObservers = new CopyOnWriteArrayList<>();
        mPlayerObservers = new ArrayList<>();

        // Binds event delivery to the constructing thread's Looper, or to the main Looper when
        // that thread has none.
        setLooper(null);
    }

    /**
     * Synchronized and flag-guarded, so concurrent constructors enter the body only once.
     */
    public static synchronized void loadLibraries() {
        if (!isLoadNative) {
            isLoadNative = true;
            AgoraLog.i(TAG, "loadLibrary");
        }
    }

    @Override
    public int open(String source, long startPos) {
        AgoraLog.i(TAG, "startPos");
        AgoraLog.i(TAG, "[player_java] open fild id:" + mNativeMediaPlayerId + " " + mNativetestrId);
        return nativeOpen(source, startPos);
    }

    @Override
    public int setView(View v) {
        AgoraLog.i(TAG, "[player_java] setView id:" + mNativeMediaPlayerId + " " + mNativetestrId);
        renderView = v;// Save view information of Java layer
        return nativeSetview(v);
    }

    @Override
    public int play() {
        AgoraLog.i(TAG, "[player_java] play fild id:" + mNativeMediaPlayerId + " " + mNativetestrId);
        return nativePlay();
    }

    @Override
    public int setRenderMode(int mode) {
        return nativeSetRenderMode(mode);
    }

    @Override
    public int pause() {
        return nativePause();
    }


    @Override
    public int stop() {
        return nativeStop();
    }

    @Override
    public int setPlayerOption(String key, int value) {
        return nativeSetPlayerOption(key, value);
    }

    @Override
    public int changePlaybackSpeed(Constants.MediaPlayerPlaySpeed speed) {
        // MediaPlayerPlaySpeed.getValue maps the enum to the integer passed to native code.
        return nativeChangePlaybackSpeed(Constants.MediaPlayerPlaySpeed.getValue(speed));
    }

    @Override
    public int selectAudioTrack(int index) {
        return nativeSelectAudioTrack(index);
    }

    @Override
    public int setLogFilter(int level) {
        // Only bits inside the mask 0x80f survive; for example, a level of 0x1001 becomes 0x0001.
        return nativeSetLogFilter(level & 0x80f);
    }

    @Override
    public int seek(long newPos) {
        return nativeSeek(newPos);
    }

    @Override
    public int mute(boolean muted) {
        return nativeMute(muted);
    }

    @Override
    public boolean isMuted() {
        return nativeIsmuted();
    }

    @Override
    public int adjustPlayoutVolume(int volumn) {
        return nativeAdjustPlayoutVolume(volumn);
    }

    @Override
    public int getPlayoutVolume() {
        return nativeGetPlayoutVolume();
    }

    @Override
    public long getPlayPosition() {
        return nativeGetPlayPosition();
    }

    @Override
    public long getDuration() {
        return nativeGetDuration();
    }

    @Override
    public int getState() {
        return nativeGetState();
    }

    @Override
    public int getStreamCount() {
        return nativeGetStreamCount();
    }

    @Override
    public MediaStreamInfo getStreamInfo(int index) {
        return nativeGetStreamInfo(index);
    }

    @Override
    public int destroy() {
        // Clearing the handler and observers first means events arriving during native teardown
        // find nothing to deliver to.
        mEventHandler = null;
        renderView = null;
        mPlayerObservers.clear();
        mAudioFrameObservers.clear();
        mVideoFrameOsbservers.clear();

        nativeDestory();
        // clear only resets position and limit; setting the field to null drops the Java reference
        // to the direct memory.
        if (audioBuffer != null) {
            audioBuffer.clear();
            audioBuffer = null;
        }
        if (videoBuffer != null) {
            videoBuffer.clear();
            videoBuffer = null;
        }
        // A zero id makes handleMessage discard any message still queued on the Looper.
        mNativeMediaPlayerId = 0;

        return 0;
    }

    @Override
    public int registerPlayerObserver(MediaPlayerObserver observer) {
        // Duplicates are ignored, so each observer receives each event once.
        if (!mPlayerObservers.contains(observer)) {
            mPlayerObservers.add(observer);
        }
        return 0;
    }

    @Override
    public int unRegisterPlayerObserver(MediaPlayerObserver observer) {
        if (mPlayerObservers.contains(observer)) {
            mPlayerObservers.remove(observer);
        }
        return 0;
    }

    @Override
    public int registerVideoFrameObserver(VideoFrameObserver observer) {
        if (!mVideoFrameOsbservers.contains(observer)) {
            mVideoFrameOsbservers.add(observer);
        }
        // After the add the list holds at least one entry, so every call, repeats included,
        // switches native video callbacks on.
        if (mVideoFrameOsbservers.size()>0) {
            nativeEnableVideoFrameCallback(true);
        }
        return 0;
    }

    @Override
    public int registerAudioFrameObserver(AudioFrameObserver observer){
        if (!mAudioFrameObservers.contains(observer)) {
            mAudioFrameObservers.add(observer);
        }
        if (mAudioFrameObservers.size()>0) {
            nativeEnableAudioFrameCallback(true);
        }
        return 0;
    }

    @Override
    public void unRegisterVideoFrameObserver(VideoFrameObserver observer) {
        if (mVideoFrameOsbservers.contains(observer)) {
            mVideoFrameOsbservers.remove(observer);
        }
        // Callbacks go off only when the last observer leaves; calling this while the list is
        // already empty sends the off switch again.
        if (mVideoFrameOsbservers.size() == 0) {
            nativeEnableVideoFrameCallback(false);
        }
    }

    @Override
    public void unRegisterAudioFrameObserver(AudioFrameObserver observer){
        if (mAudioFrameObservers.contains(observer)) {
            mAudioFrameObservers.remove(observer);
        }
        if (mAudioFrameObservers.size() == 0) {
            // Same rule as for video: native audio callbacks stop only when no audio observer
            // remains.
            nativeEnableAudioFrameCallback(false);
        }
    }

    /**
     * Static, so it holds the player only through a WeakReference and does not keep a discarded
     * player alive through queued messages.
     */
    private static class InternalEventHandler extends Handler {
        private final WeakReference<AgoraMediaPlayer> mWeakPlayer;

        public InternalEventHandler(AgoraMediaPlayer mp, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<AgoraMediaPlayer>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            AgoraMediaPlayer player = mWeakPlayer.get();
            // Handles both a collected player and one that destroy has zeroed: queued events for
            // either are logged and dropped.
            if (player == null || player.mNativeMediaPlayerId == 0) {
                AgoraLog.w(TAG, "AgoraMediaPlayer went away with unhandled events");
                return;
            }
            // msg.obj is the CallbackMessage that postEvent sent; each case reads the fields that
            // belong to its code.
            CallbackMessage argMsg = (CallbackMessage) msg.obj;
            switch (msg.what) {
                case PLAYER_STATE_CHANGED:
                    for (MediaPlayerObserver listener : player.mPlayerObservers) {
                        // ToolUtil maps the integer state and error codes to enums before
                        // observers see them.
                        listener.onPlayerStateChanged(ToolUtil.getMediaPlayerStateFromInt(argMsg.getState()), ToolUtil.getMediaPlayerErrorFromInt(argMsg.getError()));
                    }
                    return;
                case POSITION_CHANGED:
                    for (MediaPlayerObserver listener : player.mPlayerObservers) {
                        listener.onPositionChanged(argMsg.getValue());
                    }
                    return;
                case PLAYER_EVENT:
                    for (MediaPlayerObserver listener : player.mPlayerObservers) {
                        listener.onPlayerEvent(ToolUtil.getMediaPlayerEventFromInt(argMsg.getValue()));
                    }
                    return;
                case META_DATA:
                    for (MediaPlayerObserver listener : player.mPlayerObservers) {
                        // getValue selects the metadata type, and getInfo supplies the payload
                        // bytes.
                        listener.onMetaData(ToolUtil.getMediaPlayerMetadataTypeFromInt(argMsg.getValue()), argMsg.getInfo());
                    }
                    return;
                default: {
                    AgoraLog.e(TAG, "Unknown message type " + msg.what);
                }
            }
        }
    }

    private int setLooper(Looper looper) {
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            mEventHandler = new InternalEventHandler(this, myLooper);
        } else {
            Looper listenerLooper = Looper.getMainLooper();
            if (listenerLooper != null) {
                // If our 'parent' thread has no looper, we use system main looper
                mEventHandler = new InternalEventHandler(this, listenerLooper);
            } else {
                if (listenerLooper == null) {
                    mEventHandler = new InternalEventHandler(this, Looper.getMainLooper());
                } else {
                    mEventHandler = null;
                }
            }
        }

        return 0;
    }

    /**
     * Called from native code; forwards the callback event to the event handler's thread.
     *
     * @param event The callback event
     */
    private static void postEvent(CallbackMessage event) {
        AgoraLog.i(TAG, "post_event:" + event.getWhat() + " " + event.getState() + " " + event.getValue() + " " + event.getError());
        // Without a player reference there is no instance to deliver to, so the event is dropped
        // after being logged.
        if (event.getNativePlayer() == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        AgoraMediaPlayer player = (AgoraMediaPlayer) ((WeakReference) event.getNativePlayer()).get();
        if (player == null) {
            return;
        }

        if (player.mEventHandler != null) {
            // The CallbackMessage travels as msg.obj, and its getWhat value becomes msg.what.
            Message m = player.mEventHandler.obtainMessage(event.getWhat(), event);
            player.mEventHandler.sendMessage(m);
        }
    }

    private static void onVideoFrame(Object invickPlayer, int type, int width, int height, int rotation, int dataLen,
                                     long renderTs) {
        @SuppressWarnings("unchecked")
        AgoraMediaPlayer player = (AgoraMediaPlayer) ((WeakReference) invickPlayer).get();
        if (player == null) {
            return;
        }
        // Frame size at 1.5 bytes per pixel: a 1280x720 frame gives 1280*720*3/2 = 1382400 bytes.
        int yuvLen = width * height * 3 / 2;
        byte[] yuvDirect = new byte[yuvLen];
        // limit and get copy bytes 0..yuvLen into the array and leave the position at yuvLen. flip
        // resets the position to 0, put writes the same bytes back, and the second flip leaves
        // position 0 and limit yuvLen. Each call therefore starts and ends at position 0, with
        // exactly one frame readable.
        player.videoBuffer.limit(yuvLen);
        player.videoBuffer.get(yuvDirect);
        player.videoBuffer.flip();
        player.videoBuffer.put(yuvDirect);
        player.videoBuffer.flip();

        // Observers get both the shared direct buffer, the same object on every frame, and
        // yuvDirect, a new array for each frame.
        VideoFrame frame = new VideoFrame(type, player.videoBuffer, yuvDirect, width, height, rotation, dataLen, renderTs);
        for (VideoFrameObserver observer : player.mVideoFrameOsbservers) {
            observer.onFrame(frame);
        }
    }

    private static void onAudioFrame(Object invickPlayer, int channelNumber,
                                     int sampleRate, int bytesPerChannel, int samplesPerChannel, long renderTs) {
        AgoraMediaPlayer player = (AgoraMediaPlayer) ((WeakReference) invickPlayer).get();
        if (player == null) {
            return;
        }
        // Example: 2 channels x 1024 samples x 2 bytes = 4096 bytes, which fits the audio buffer;
        // a product above its capacity makes limit throw.
        int bufferLen = channelNumber * samplesPerChannel * bytesPerChannel;
        byte[] bufferDirect = new byte[bufferLen];
        // Same limit, get, flip, put, flip sequence as onVideoFrame, leaving position 0 and limit
        // bufferLen for the observers.
        player.audioBuffer.limit(bufferLen);
        player.audioBuffer.get(bufferDirect);
        player.audioBuffer.flip();
        player.audioBuffer.put(bufferDirect);
        player.audioBuffer.flip();
        AudioFrame frame = new AudioFrame(player.audioBuffer, bufferDirect, sampleRate, samplesPerChannel, bytesPerChannel, channelNumber, renderTs);
        for (AudioFrameObserver observer : player.mAudioFrameObservers) {
            observer.onFrame(frame);
        }
    }
}
