// Stands in for com.twilio.chat.Messages of the Twilio Chat SDK (not served): a channel's messages, here
// only the user's consumption horizon, which the chat service stores and announces to the members.
package com.twilio.chat;

public class Messages {
    private final Cloud cloud;
    private final String channelSid;

    Messages(Cloud cloud, String channelSid) {
        this.cloud = cloud;
        this.channelSid = channelSid;
    }

    public void setLastConsumedMessageIndexWithResult(Long index, CallbackListener<Long> listener) {
        Cloud.async(() -> cloud.post("Channels/" + channelSid + "/LastConsumedMessageIndex", String.valueOf(index))
                .getLong("Index"), listener);
    }
}
