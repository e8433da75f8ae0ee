// Stand-in for the Agora MediaPlayer Kit (native-only, can't run on the JVM): only the members this app calls.
package io.agora.mediaplayer.data;

import java.nio.ByteBuffer;

public class VideoFrame {
    public int type;
    public ByteBuffer buffer;
    public byte[] bytes;
    public int width;
    public int height;
    public int rotation;
    public int dataLen;
    public long renderTs;

    public VideoFrame(int type, ByteBuffer buffer, byte[] bytes, int width, int height, int rotation, int dataLen,
                      long renderTs) {
        this.type = type;
        this.buffer = buffer;
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.dataLen = dataLen;
        this.renderTs = renderTs;
    }
}
