// Stands in for com.twilio.chat.Message of the Twilio Chat SDK (not served): a message as the chat
// service announces it (SIDs and attributes).
package com.twilio.chat;

import org.json.JSONObject;

public class Message {
    public enum UpdateReason {
        BODY, ATTRIBUTES
    }

    private final String sid;
    private final String channelSid;
    private final JSONObject attributes;

    Message(String channelSid, JSONObject json) {
        this.channelSid = channelSid;
        sid = json.optString("Sid");
        JSONObject a = json.optJSONObject("Attributes");
        attributes = a != null ? a : new JSONObject();
    }

    public String getSid() {
        return sid;
    }

    public String getChannelSid() {
        return channelSid;
    }

    public JSONObject getAttributes() {
        return attributes;
    }
}
