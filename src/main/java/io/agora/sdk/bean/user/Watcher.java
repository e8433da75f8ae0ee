package io.agora.sdk.bean.user;

/**
 * A user in a room; role is 1 for the host and 2 for the audience.
 */
public class Watcher {
    private final int uid;
    private final String name;
    private final int role;

    public Watcher(int uid, String name, int role) {
        this.uid = uid;
        this.name = name;
        this.role = role;
    }

    public int getUid() {
        return uid;
    }
}
