// Stands in for com.twilio.chat.Member of the Twilio Chat SDK (not served): a channel member, its identity
// and consumption horizon; one object per member of a channel.
package com.twilio.chat;

public class Member {
    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX(0), LAST_CONSUMPTION_TIMESTAMP(1), ATTRIBUTES(2);

        private final int value;

        UpdateReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Channel channel;
    private final String sid;
    private final String identity;
    private volatile Long lastConsumedMessageIndex;

    Member(Channel channel, String sid, String identity) {
        this.channel = channel;
        this.sid = sid;
        this.identity = identity;
    }

    void setLastConsumedMessageIndex(Long index) {
        lastConsumedMessageIndex = index;
    }

    public String getSid() {
        return sid;
    }

    public String getIdentity() {
        return identity;
    }

    public Channel getChannel() {
        return channel;
    }

    public Long getLastConsumedMessageIndex() {
        return lastConsumedMessageIndex;
    }
}
