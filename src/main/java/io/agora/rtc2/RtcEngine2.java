package io.agora.rtc2;

import android.content.Context;

import io.agora.rtc2.internal.RtcEngineImpl;
import io.agora.rtc2.mediaio.IVideoSink;

/**
 * The type Rtc engine 2.
 */
public abstract class RtcEngine2 extends RtcEngine{

  /**
   * Create rtc engine.
   *
   * @param context           the context
   * @param appId             the app id
   * @param handler RTC event callback. See {@link io.agora.rtc2.IRtcEngineEventHandler2}.
   * @return the engine instance, or null if the context is null or the native libraries fail to load.
   * @throws Exception the exception
   */
  public synchronized static RtcEngine create(
      Context context, String appId, IRtcEngineEventHandler2 handler
  ) throws Exception {
    // A null context or a failed native library load returns null rather than throwing. Callers
    // must check for null. The library load is attempted on every call, before any instance is
    // touched.
    if (context == null || !RtcEngineImpl.initializeNativeLibs()) {
      return null;
    }
    // The engine is a process-wide singleton held in mInstance. The method is synchronized so that
    // concurrent callers cannot both construct an instance.
    if (mInstance == null) {
      mInstance = new RtcEngineImpl(context, appId, handler);
    } else {
      // Later calls reuse the existing instance and reinitialize it with the new context, appId
      // and handler. The handler from any earlier call is no longer the one passed in, and every
      // caller receives the same object.
      mInstance.reinitialize(context, appId, handler);
    }
    return mInstance;
  }

  /**
   * Joins a channel with a string user ID.
   *
   * @param token      The dynamic user key.
   * @param channel    The channel name.
   * @param info       (Optional) Additional information about the channel.
   * @param uid        The user ID.
   * @return
   * <ul>
   *   <li>0: Success.</li>
   *   <li>&lt;0: Failure.</li>
   * </ul>
   */
  public abstract int joinChannel(String token, String channel, String info, String uid);

  /**
   * Selects the stream type received from the user with this string ID. It returns a result code
   * in the same style as the other calls here.
   */
  public abstract int setRemoteVideoStreamType(String uid, int streamType);
  /**
   * Attaches a custom sink for the video of the user with this string ID.
   */
  public abstract int setRemoteVideoRenderer(String uid, IVideoSink videoSink);
  /**
   * Sets the render mode used for the video of the user with this string ID.
   */
  public abstract int setRemoteRenderMode(String uid, int renderMode);

  /**
   * Switches the views of two remote users.
   *
   * @param sourceView  The view of the source stream that needs to be switched.
   * @param targetView The view of the target stream that the source stream is switched to.
   * @return
   * <ul>
   *   <li>0: Success.</li>
   *   <li>&lt;0: Failure.</li>
   * </ul>
   */
  public abstract int switchView(String sourceView, String targetView);

  /**
   * Lets the local user receive a specified audio stream from a specified user.
   *
   * @param uid  The ID of the specified user.
   * @param needMute <ul>
   *          <li>true: Mute the specified remote user and stop receiving the remote audio stream.</li>
   *          <li>false: Subscribe and receive the audio stream from the specified remote user.</li>
   *         </ul>
   * @return
   * <ul>
   *   <li>0: Success.</li>
   *   <li>!0: Failure.</li>
   * </ul>
   */
  public abstract int muteRemoteAudioStream(String uid, boolean needMute);

  /**
   * Lets the local user receive a specified video stream from a specified user.
   *
   * @param uid  The ID of the specified user.
   * @param needMute  <ul>
   *          <li>true: Mute the specified remote user and stop receiving the remote video stream.</li>
   *          <li>false: Subscribe and receive the video stream from the specified remote user.</li>
   *         </ul>
   * @return
   * <ul>
   *   <li>0: Success.</li>
   *   <li>!0: Failure.</li>
   * </ul>
   */
  public abstract int muteRemoteVideoStream(String uid, boolean needMute);
}
