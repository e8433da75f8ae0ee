/*
 * Converts integer codes into Constants enum values for player state, error, event and metadata
 * type, and appends raw bytes to a file. Each converter starts from a fallback value and switches
 * on the code. Any code without its own case returns that fallback, which is the same value that
 * code 0 gives. The methods are static and keep no state between calls, so they can be called in
 * any order.
 */
package io.agora.mediaplayer.utils;

import io.agora.mediaplayer.Constants;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ToolUtil
 */
public class ToolUtil {
    /**
     * The stream opens in append mode, so repeated calls add to any existing content instead of
     * replacing it. An IOException from opening or writing reaches the caller.
     */
    public static void saveDataToFile(String filepath, byte[] data) throws IOException{
        FileOutputStream fos;
        fos = new FileOutputStream(filepath, true);
        try {
            fos.write(data);
        } finally {
            // Runs even when write throws, so the file handle is released on both success and
            // failure. An exception thrown here replaces one thrown by write.
            fos.close();
        }
    }

    public static Constants.MediaPlayerState getMediaPlayerStateFromInt(int state) {
        Constants.MediaPlayerState playerState = Constants.MediaPlayerState.PLAYER_STATE_IDLE;
        // Codes 0 through 6 map in order from IDLE to STOPPED, and 100 maps to FAILED. Gap values
        // such as 7 or 99 fall to default and return IDLE, so the result does not show that the
        // code was unknown.
        switch (state) {
            case 0 :
                playerState = Constants.MediaPlayerState.PLAYER_STATE_IDLE;
                break;
            case 1:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_OPENING;
                break;
            case 2:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED;
                break;
            case 3:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_PLAYING;
                break;
            case 4:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_PAUSED;
                break;
            case 5:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_PLAYBACK_COMPLETED;
                break;
            case 6:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_STOPPED;
                break;
            case 100:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_FAILED;
                break;
            default:
                playerState = Constants.MediaPlayerState.PLAYER_STATE_IDLE;
                break;
        }
        return playerState;
    }

    public static Constants.MediaPlayerError getMediaPlayerErrorFromInt(int error) {
        Constants.MediaPlayerError playerError = Constants.MediaPlayerError.PLAYER_ERROR_NONE;
        // Error codes run from 0 down to -12. For example, -9 returns PLAYER_ERROR_INVALID_STATE.
        // Values below -12, and any positive value, return PLAYER_ERROR_NONE, the same result as
        // code 0.
        switch (error) {
            case 0:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_NONE;
                break;
            case -1:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_INVALID_ARGUMENTS;
                break;
            case -2:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_INTERNAL;
                break;
            case -3:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_NO_RESOURCE;
                break;
            case -4:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_INVALID_MEDIA_SOURCE;
                break;
            case -5:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_UNKNOWN_STREAM_TYPE;
                break;
            case -6:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_OBJ_NOT_INITIALIZED;
                break;
            case -7:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_CODEC_NOT_SUPPORTED;
                break;
            case -8:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_VIDEO_RENDER_FAILED;
                break;
            case -9:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_INVALID_STATE;
                break;
            case -10:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_URL_NOT_FOUND;
                break;
            case -11:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_INVALID_CONNECTION_STATE;
                break;
            case -12:
                playerError = Constants.MediaPlayerError.PLAY_ERROR_SRC_BUFFER_UNDERFLOW;
                break;
            default:
                playerError = Constants.MediaPlayerError.PLAYER_ERROR_NONE;
                break;
        }
        return playerError;
    }

    public static Constants.MediaPlayerEvent getMediaPlayerEventFromInt(int event) {
        Constants.MediaPlayerEvent playerEvent = Constants.MediaPlayerEvent.PLAYER_EVENT_SEEK_BEGIN;
        // Only 0, 1, 2 and 5 have cases. Every other value, 3 and 4 included, returns
        // PLAYER_EVENT_SEEK_BEGIN, the same result as code 0.
        switch (event) {
            case 0:
                playerEvent = Constants.MediaPlayerEvent.PLAYER_EVENT_SEEK_BEGIN;
                break;
            case 1:
                playerEvent = Constants.MediaPlayerEvent.PLAYER_EVENT_SEEK_COMPLETE;
                break;
            case 2:
                playerEvent = Constants.MediaPlayerEvent.PLAYER_EVENT_SEEK_ERROR;
                break;
            case 5:
                playerEvent = Constants.MediaPlayerEvent.PLAYER_EVENT_AUDIO_TRACK_CHANGED;
                break;
            default:
                playerEvent = Constants.MediaPlayerEvent.PLAYER_EVENT_SEEK_BEGIN;
                break;
        }
        return playerEvent;
    }

    public static Constants.MediaPlayerMetadataType getMediaPlayerMetadataTypeFromInt(int type){
        Constants.MediaPlayerMetadataType metadataType = Constants.MediaPlayerMetadataType.PLAYER_METADATA_TYPE_UNKNOWN;
        // Only 1 maps to SEI. Code 0, negative values and every other value return
        // PLAYER_METADATA_TYPE_UNKNOWN.
        switch (type) {
            case 0:
                metadataType = Constants.MediaPlayerMetadataType.PLAYER_METADATA_TYPE_UNKNOWN;
                break;
            case 1:
                metadataType = Constants.MediaPlayerMetadataType.PLAYER_METADATA_TYPE_SEI;
                break;
            default:
                metadataType = Constants.MediaPlayerMetadataType.PLAYER_METADATA_TYPE_UNKNOWN;
                break;
        }
        return metadataType;
    }
}
