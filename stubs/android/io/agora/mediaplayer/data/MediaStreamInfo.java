// Stand-in for the Agora MediaPlayer Kit (native-only, can't run on the JVM): only the members this app calls.
package io.agora.mediaplayer.data;

/** Only a return type here: nothing in the app reads a stream's details. */
public class MediaStreamInfo {
}
