// Stand-in for the Agora RTM SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtm;

/** A user in a channel, as the channel's listeners hear of them. */
public class RtmChannelMember {
    /**
     * Carries no user or channel id, unlike the SDK's member.
     */
    RtmChannelMember() {
    }
}
