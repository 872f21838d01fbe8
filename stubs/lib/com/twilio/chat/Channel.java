// Stands in for com.twilio.chat.Channel of the Twilio Chat SDK (not served): one chat channel, its
// attributes and members, its listeners (called on the main thread for the channel's events), typing and
// the consumption horizon (Messages).
package com.twilio.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the Twilio SDK's Channel, this stub offers no getMembers, getFriendlyName, join or leave.
 */
public class Channel {
    public enum SynchronizationStatus {
        NONE, IDENTIFIER, METADATA, ALL, FAILED
    }

    public enum UpdateReason {
        ATTRIBUTES, FRIENDLY_NAME, UNIQUE_NAME, STATUS, LAST_MESSAGE, UNREAD_MESSAGES_COUNT
    }

    private final Cloud cloud;
    private final String sid;
    private final Messages messages;
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Member> members = new HashMap<>();
    private JSONObject attributes = new JSONObject();

    Channel(Cloud cloud, String sid) {
        this.cloud = cloud;
        this.sid = sid;
        messages = new Messages(cloud, sid);
    }

    void update(JSONObject json) {
        JSONObject a = json.optJSONObject("Attributes");
        if (a != null) attributes = a;
        JSONArray m = json.optJSONArray("Members");
        for (int i = 0; m != null && i < m.length(); i++) member(m.optJSONObject(i));
    }

    public String getSid() {
        return sid;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public Messages getMessages() {
        return messages;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        // This stub always gives ALL. In the Twilio SDK the status moves through NONE, IDENTIFIER
        // and METADATA as the channel loads.
        return SynchronizationStatus.ALL;
    }

    /** Tells the other members that this user is typing; the service ends it after a few quiet seconds. */
    public void typing() {
        Cloud.async(() -> cloud.post("Channels/" + sid + "/Typing", ""), null);
    }

    public void addListener(ChannelListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /** The Member for json's Sid, made or refreshed from json. */
    private Member member(JSONObject json) {
        String memberSid = json.optString("Sid");
        Member member = members.get(memberSid);
        if (member == null) {
            member = new Member(this, memberSid, json.optString("Identity"));
            members.put(memberSid, member);
        }
        if (json.has("LastConsumedMessageIndex") && !json.isNull("LastConsumedMessageIndex")) {
            member.setLastConsumedMessageIndex(json.optLong("LastConsumedMessageIndex"));
        }
        return member;
    }

    /** One event of the service's feed concerning this channel; main thread. */
    void dispatch(JSONObject event) {
        // This stub never calls onMessageUpdated, onMessageDeleted or onSynchronizationChanged,
        // which the Twilio SDK does call for those events.
        String type = event.optString("Type");
        if (type.equals("MessageAdded")) {
            Message message = new Message(sid, event.optJSONObject("Message"));
            for (ChannelListener l : listeners) l.onMessageAdded(message);
            return;
        }
        JSONObject json = event.optJSONObject("Member");
        if (json == null) return;
        Member member = member(json);
        switch (type) {
            case "MemberAdded":
                for (ChannelListener l : listeners) l.onMemberAdded(member);
                break;
            case "MemberUpdated":
                Member.UpdateReason reason = Member.UpdateReason.valueOf(event.optString("Reason"));
                for (ChannelListener l : listeners) l.onMemberUpdated(member, reason);
                break;
            case "MemberDeleted":
                members.remove(member.getSid());
                for (ChannelListener l : listeners) l.onMemberDeleted(member);
                break;
            case "TypingStarted":
                for (ChannelListener l : listeners) l.onTypingStarted(this, member);
                break;
            case "TypingEnded":
                for (ChannelListener l : listeners) l.onTypingEnded(this, member);
                break;
            default:
                break;
        }
    }
}
