// Stands in for com.twilio.chat.Channels of the Twilio Chat SDK (not served): the client's channels, one
// Channel object per SID, fetched from the chat service.
package com.twilio.chat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Channels {
    private final Cloud cloud;
    private final Map<String, Channel> bySid = new HashMap<>();

    Channels(Cloud cloud) {
        this.cloud = cloud;
    }

    public void getChannel(String channelSidOrUniqueName, CallbackListener<Channel> listener) {
        Cloud.async(() -> cloud.get("Channels/" + channelSidOrUniqueName, 30_000), new CallbackListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                listener.onSuccess(cache(result));
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                listener.onError(errorInfo);
            }
        });
    }

    /** The Channel for json's Sid, made or refreshed from json; main thread only. */
    Channel cache(JSONObject json) {
        String sid = json.optString("Sid");
        Channel channel = bySid.get(sid);
        if (channel == null) {
            channel = new Channel(cloud, sid);
            bySid.put(sid, channel);
        }
        channel.update(json);
        return channel;
    }

    Channel known(String sid) {
        return bySid.get(sid);
    }
}
