// Stand-in for the Agora MediaPlayer Kit (native-only, can't run on the JVM): only the members this app calls.
package io.agora.mediaplayer.data;

import java.nio.ByteBuffer;

public class AudioFrame {
    public ByteBuffer buffer;
    public byte[] bytes;
    public int sampleRate;
    public int samplesPerChannel;
    public int bytesPerChannel;
    public int channelNumber;
    public long renderTs;

    public AudioFrame(ByteBuffer buffer, byte[] bytes, int sampleRate, int samplesPerChannel, int bytesPerChannel,
                      int channelNumber, long renderTs) {
        this.buffer = buffer;
        this.bytes = bytes;
        this.sampleRate = sampleRate;
        this.samplesPerChannel = samplesPerChannel;
        this.bytesPerChannel = bytesPerChannel;
        this.channelNumber = channelNumber;
        this.renderTs = renderTs;
    }
}
