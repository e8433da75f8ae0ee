// Stand-in for the Agora MediaPlayer Kit (native-only, can't run on the JVM): only the members this app calls.
package io.agora.mediaplayer;

import io.agora.mediaplayer.data.AudioFrame;

public interface AudioFrameObserver {
    void onFrame(AudioFrame frame);
}
