package io.agora.sdk.bean.msg;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A message of the room's RTM channel, sent as JSON. type is empty for chat; otherwise it is one of
 * the co-host messages 申请连麦 (request), 允许连麦 / 拒绝连麦 (allow / reject, content holding the
 * requester's uid) and 结束连麦 (end).
 */
public class ChannelMsg {
    public int userId;
    public String nickName;
    public String content;
    public String type;

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /** Returns null for text that is not a message. */
    public static ChannelMsg fromJsonString(String json) {
        try {
            return new Gson().fromJson(json, ChannelMsg.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
