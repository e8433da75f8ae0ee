package io.agora.mediaplayer;

/**
 * Player callbacks run on the looper chosen when the player was built. None are delivered once
 * destroy has run.
 */
public interface MediaPlayerObserver {

    /**
     * player state changed
     */
    void onPlayerStateChanged(Constants.MediaPlayerState state, Constants.MediaPlayerError ec);

    /**
     * play position changed
     *
     * @param position The position of current play
     */
    void onPositionChanged(long position);

    /**
     * player event
     *
     * @param event The player event
     */
    void onPlayerEvent(Constants.MediaPlayerEvent event);

    /**
     * MetaData
     *
     * @param type The metadata type
     * @param data The metadata content
     */
    void onMetaData(Constants.MediaPlayerMetadataType type, byte[] data);
}
