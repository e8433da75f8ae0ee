// Stand-in for the Agora RTM SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtm;

public class RtmMessage {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
