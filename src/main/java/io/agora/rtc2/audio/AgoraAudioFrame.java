package io.agora.rtc2.audio;

/**
 * The Agora audio frame.
 */
public class AgoraAudioFrame {
    /**
     * The Type.
     */
    public int type = 0;
    /**
     * The Channels.
     */
    public int channels = 2;
    /**
     * The Frequency.
     */
    public int frequency = 44100;
    /**
     * The Pcm.
     */
    public byte[] pcm;

    /**
     * Instantiates a new Agora audio frame.
     */
    public AgoraAudioFrame() {

    }
}
