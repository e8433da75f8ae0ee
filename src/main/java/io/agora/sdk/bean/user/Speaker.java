package io.agora.sdk.bean.user;

/**
 * The room's host.
 */
public class Speaker extends Watcher {
    public Speaker(int uid, String name) {
        super(uid, name, 1);
    }
}
