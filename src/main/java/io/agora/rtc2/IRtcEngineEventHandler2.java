package io.agora.rtc2;

import android.graphics.Rect;

/**
 * Callbacks the SDK sends to the application, with users identified by string IDs.
 * All methods in this class have default (empty) implementations. The application can override
 * the events it is interested in.
 */
public abstract class IRtcEngineEventHandler2 implements IAgoraEventHandler, IAgoraEventHandlerEx {
  /**
   * Occurs when a remote user (Communication)/ host (Live Broadcast)
   * joins the channel.
   *
   * @param uid    ID of the user who joins.
   * @param elapsed  Time delay in milliseconds until the SDK triggers this callback.
   */
  public void onUserJoined(String uid, int elapsed) {

  }

  /**
   * Occurs when a remote user (Communication) or host (Live Broadcast)
   * leaves the channel.
   *
   * @param uid    ID of the user who goes offline.
   * @param reason Reason why the remote user goes offline.
   */
  public void onUserOffline(String uid, int reason) {

  }

  /**
   * Occurs when the user role switches in a Live Broadcast profile.
   *
   * @param oldRole  Role that the user switches from.
   * @param newRole  Role that the user switches to.
   */
  @Override
  public void onClientRoleChanged(int oldRole, int newRole) {

  }

  /**
   * Reports which users are speaking and the volume of their voices.
   *
   * @param infos  Array of users whose voice volume changes.
   * @param totalVolume The total volume after audio mixing.
   */
  @Override
  public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] infos, int totalVolume) {

  }

  /**
   * Occurs when the local user leaves the channel.
   *
   * @param stats  Call statistics.
   */
  @Override
  public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {

  }

  /**
   * Reports the last mile network quality of the local user.
   * <p>Last mile refers to the connection between the local device and Agora's edge server.</p>
   *
   * @param quality  Network quality.
   */
  @Override
  public void onLastmileQuality(int quality) {

  }

  /**
   * Reports the last mile network quality of a user.
   * <p>Last mile refers to the connection between the local device and Agora's edge server.</p>
   *
   * @param uid     The uid of user.
   * @param rxLevel The network quality of last mile from remote user to us.
   * @param txLevel The network quality of last mile from us to remote user.
   */
  public void onNetworkQuality(String uid, int rxLevel, int txLevel) {

  }

  /**
   * Occurs when the video size or rotation angle changes.
   *
   * @param uid    ID of the remote user or broadcaster whose video size
   *           or rotation angle changes.
   * @param width  Width (px) of the video.
   * @param height Height (px) of the video.
   * @param rotation  Video rotation information.
   */
  public void onVideoSizeChanged(String uid, int width, int height, int rotation) {

  }
  /**
   * An API method is executed.
   *
   * @param err The error code of the method execution.
   * @param api  The method name.
   * @param result  The result of the method call.
   */
  @Override
  public void onApiCallExecuted(int err, String api, String result) {

  }

  /**
   * Reports an error.
   *
   * @param err The error code.
   */
  @Override
  public void onError(int err) {

  }


  /**
   * Reports the statistics of the app.
   *
   * @param stats Statistics of the call.
   */
  @Override
  public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {

  }

  /**
   * Occurs when the first remote video frame is decoded.
   *
   * @param uid  User ID of the remote user sending video streams.
   * @param width  Width (px) of the video stream.
   * @param height Height (px) of the video stream.
   * @param elapsed  Time elapsed (ms) until the SDK triggers this callback.
   */
  public void onFirstRemoteVideoDecoded(String uid, int width, int height, int elapsed) {

  }

  /**
   * Occurs when the first remote video frame is rendered.
   *
   * @param uid  User ID of the remote user sending the video stream.
   * @param width  Width (px) of the video stream.
   * @param height Height (px) of the video stream.
   * @param elapsed  Time elapsed (ms) until the SDK triggers this callback.
   */
  public void onFirstRemoteVideoFrame(String uid, int width, int height, int elapsed) {

  }

  /**
   * Occurs when the first local video frame is rendered on the local video view.
   *
   * @param width  Width  (px) of the first local video frame.
   * @param height Height (px) of the first local video frame.
   * @param elapsed  Time elapsed (ms) until the SDK triggers this callback.
   */
  @Override
  public void onFirstLocalVideoFrame(int width, int height, int elapsed) {

  }

  /**
   * Reports the statistics of the uploading local video streams.
   *
   * @deprecated
   * @param target_fps  Frame rate (fps) of the local video.
   * @param target_bitrate_kbps  Bitrate (Kbps) of the local video.
   */
  @Deprecated
  @Override
  public void onLocalVideoStat(int target_fps, int  target_bitrate_kbps) {

  }

  /**
   * Reports the statistics of the uploading local video streams.
   *
   * @param stats  Statistics of the local video streams.
   */
  @Override
  public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {

  }

  /**
   * Reports the statistics of the video stream from each remote user/host.
   *
   * @param stats Statistics of the remote video stream.
   */
  @Override
  public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {

  }

  /**
   * Reports the statistics of the video stream from a remote user.
   *
   * @deprecated
   * @param uid  User ID of the remote user.
   * @param delay  The time delay (ms).
   * @param receivedBitrate  The received bitrate.
   * @param receivedFrameRate  The received frame rate.
   */
  @Deprecated
  public void onRemoteVideoStat(String uid, int delay, int receivedBitrate, int receivedFrameRate) {

  }

  /**
   * Occurs when the first local audio frame is sent.
   *
   * @param elapsed  Time elapsed (ms) until the SDK triggers this callback.
   */
  @Override
  public void onFirstLocalAudioFrame(int elapsed) {

  }

  /**
   * Occurs when the remote audio state changes.
   *
   * @param uid The ID of the remote user whose audio state changes.
   * @param state State of the remote audio.
   */
  public void onRemoteAudioStateChanged(String uid, int state) {

  }

  /**
   * Occurs when the remote video stream state changes.
   *
   * @param uid ID of the remote user whose video state changes.
   * @param state State of the remote video.
   */
  public void onRemoteVideoStateChanged(String uid, int state) {

  }

  /**
   * Occurs when the audio route changes.
   *
   * @param routing  The current audio output route.
   */
  @Override
  public void onAudioRouteChanged(int routing) {

  }

  /**
   * Occurs when the media engine is loaded.
   */
  @Override
  public void onMediaEngineLoadSuccess() {

  }

  /**
   * Occurs when the media engine call starts.
   */
  @Override
  public void onMediaEngineStartCallSuccess() {

  }

  /**
   * Occurs when the video stops playing.
   */
  @Override
  public void onVideoStopped() {

  }

  /**
   * Reports the result of publishing a stream.
   *
   * @param url  The URL of the published stream.
   * @param error The error code.
   */
  @Override
  public void onStreamPublished(String url, int error) {

  }

  /**
   * Occurs when a stream is unpublished.
   *
   * @param url  The URL of the unpublished stream.
   */
  @Override
  public void onStreamUnpublished(String url) {

  }

  /**
   * Occurs when the connection between the SDK and the server is lost.
   */
  @Override
  public void onConnectionLost() {

  }

 /**
  * Occurs when the connection between the SDK and Agora's edge server is interrupted.
  */
  @Override
  public void onConnectionInterrupted() {

  }

  /**
   * Occurs when your connection is banned by the Agora's edge server.
   */
  @Override
  public void onConnectionBanned() {

  }

  /**
   * Occurs when the camera is ready.
   */
  @Override
  public void onCameraReady() {

  }

  /**
   * Reports the transport statistics of the video stream sent by a remote user.
   *
   * @param uid  User ID of the remote user sending the video stream.
   * @param delay the time delay; unit: ms.
   * @param lost The packet loss rate (%) of the remote video packet.
   * @param rxKBitRate The received bitrate (kbps) of the remote video packet.
   */
  public void onRemoteVideoTransportStats(String uid, int delay, int lost, int rxKBitRate) {

  }
  /**
   * Reports the transport statistics of the remote audio stream.
   *
   * @param uid User ID of the remote user sending the audio stream.
   * @param delay the time delay; unit: ms.
   * @param lost The packet loss rate (%) of the remote audio packet.
   * @param rxKBitRate The received bitrate (kbps) of the remote audio packet
   */
  public void onRemoteAudioTransportStats(String uid, int delay, int lost, int rxKBitRate) {

  }

  /**
   * Occurs when a data stream message is received from a remote user.
   *
   * @param uid  ID of the sending user.
   * @param streamId  The stream ID.
   * @param message  The received data.
   */
  public void onStreamMessage(String uid, int streamId, byte[] message) {

  }

  /**
   * Occurs when a data stream message from a remote user fails to be received.
   *
   * @param uid  ID of the sending user.
   * @param streamId  The stream ID.
   * @param error  The error code.
   * @param missed  The number of lost messages.
   * @param cached  The number of incoming cached messages.
   */
  public void onStreamMessageError(String uid, int streamId, int error, int missed, int cached) {

  }

  /**
   * Occurs when the answer to a publishing request is received.
   *
   * @param uid
   * @param accepted
   * @param error
   */
  public void publishingRequestAnswered(String uid, boolean accepted, int error) {

  }

  /**
   * Occurs when a stream publication request is received.
   *
   * @param uid
   */
  public void publishingRequestReceived(String uid) {

  }
  /**
   * Occurs when a stream unpublication request is received.
   *
   * @param uid
   */
  public void unpublishingRequestReceived(String uid) {

  }

  /**
   * @param uid
   * @param enabled
   */
  public void onUserEnableVideo(String uid, boolean enabled) {

  }
  /**
   * @param uid
   * @param quality
   * @param delay
   * @param lost
   */
  public void onAudioQuality(String uid, int quality, short delay, short lost) {

  }

  /**
   * @param uid
   * @param enabled
   */
  public void onUserEnableLocalVideo(String uid, boolean enabled) {

  }

  /**
   * @param uid
   */
  public void onActiveSpeaker(String uid) {

  }

  /**
   * @param uid
   * @param muted
   */
  public void onUserMuteAudio(String uid, boolean muted) {

  }

  /**
   * @param uid
   * @param muted
   */
  public void onUserMuteVideo(String uid, boolean muted) {

  }
  /**
   * @param uid
   * @param isFallbackOrRecover
   */
  public void onRemoteSubscribeFallbackToAudioOnly(String uid, boolean isFallbackOrRecover) {

  }

  /**
   * Occurs when the first remote audio frame is received.
   *
   * @param uid
   * @param elapsed
   */
  public void onFirstRemoteAudioFrame(String uid, int elapsed)
  {

  }

  /**
   * Empty default, so subclasses override it only if they need the audio-mixing-finished event.
   */
  @Override
  public void onAudioMixingFinished() {

  }

  /**
   * Empty default. The meaning of the status value is defined by the engine that raises the event.
   */
  @Override
  public void onRefreshRecordingServiceStatus(int status) {

  }

  /**
   * Empty default. soundId identifies which effect finished, as the engine assigned it.
   */
  @Override
  public void onAudioEffectFinished(int soundId) {

  }
  /**
   *  @param channel
   *  @param uid
   *  @param elapsed
   */
  public void onJoinChannelSuccess(String channel, String uid, int elapsed) {

  }

  /**
   * Empty default. Overriding it is the hook for supplying a new token when the engine asks for
   * one.
   */
  @Override
  public void onRequestToken() {

  }

  /**
   * Empty default, with no arguments. Query the engine for the current transcoding state if it is
   * needed.
   */
  @Override
  public void onTranscodingUpdated() {

  }

  public void onStreamInjectedStatus(String url, String uid, int status) {

  }

  /**
   * Occurs when the camera focus area changes.
   *
   * @param rect  The rect of the changed camera focus area.
   */
  @Override
  public void onCameraFocusAreaChanged(Rect rect) {

  }

  /**
   * Occurs when the local user rejoins the channel after a network interruption.
   *
   * @param channel
   * @param uid
   * @param elapsed
   */
  public void onRejoinChannelSuccess(String channel, String uid, int elapsed) {

  }
}
