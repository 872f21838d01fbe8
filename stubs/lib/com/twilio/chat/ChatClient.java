// Stands in for com.twilio.chat.ChatClient of the Twilio Chat SDK (com.twilio:chat-android, not served):
// the members the app calls. A client signs in to the chat service its access token names (see Cloud),
// then long-polls the service's event feed and hands each event on the main thread to its listener or to
// the channel it concerns.
package com.twilio.chat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatClient {
    public static class Properties {
        private final String region;

        private Properties(String region) {
            this.region = region;
        }

        public static class Builder {
            private String region = "us1";

            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            public Properties createProperties() {
                return new Properties(region);
            }
        }
    }

    public enum SynchronizationStatus {
        STARTED(0), CHANNELS_COMPLETED(1), COMPLETED(2), FAILED(3);

        private final int value;

        SynchronizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED, DENIED, ERROR, FATAL_ERROR
    }

    /** How long one request of the event feed may wait for an event. */
    private static final int POLL_READ_TIMEOUT_MILLIS = 40_000;

    private final Cloud cloud;
    private final Channels channels;
    private volatile ChatClientListener listener;
    private volatile boolean disposed;
    private long lastEvent;

    private ChatClient(Cloud cloud, long lastEvent) {
        this.cloud = cloud;
        this.lastEvent = lastEvent;
        channels = new Channels(cloud);
    }

    /** Signs in with token and hands the client to listener; events that follow are delivered. */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        // This stub ignores context and properties, so setRegion changes nothing; in the SDK the
        // region picks where the client connects.
        Cloud.async(() -> {
            Cloud cloud = new Cloud(token);
            ChatClient client = new ChatClient(cloud, cloud.get("Client", 30_000).optLong("LastEvent"));
            Thread poller = new Thread(client::poll, "twilio-chat-events");
            poller.setDaemon(true);
            poller.start();
            return client;
        }, listener);
    }

    public void updateToken(String token, StatusListener listener) {
        // Success is reported without asking the service; the SDK can answer onError instead.
        cloud.setToken(token);
        if (listener != null) Cloud.onMain(listener::onSuccess);
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /** Stops the event feed; the client is not used afterwards. */
    public void dispose() {
        disposed = true;
    }

    public Channels getChannels() {
        return channels;
    }

    private void poll() {
        while (!disposed) {
            try {
                JSONArray events = cloud.get("Events?after=" + lastEvent, POLL_READ_TIMEOUT_MILLIS).getJSONArray("Events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    lastEvent = Math.max(lastEvent, event.optLong("Seq"));
                    Cloud.onMain(() -> dispatch(event));
                }
            } catch (Exception e) {
                if (disposed) return;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void dispatch(JSONObject event) {
        if (disposed) return;
        if ("ChannelJoined".equals(event.optString("Type"))) {
            Channel channel = channels.cache(event.optJSONObject("Channel"));
            ChatClientListener l = listener;
            if (l != null) l.onChannelJoined(channel);
            return;
        }
        Channel channel = channels.known(event.optString("ChannelSid"));
        if (channel != null) channel.dispatch(event);
    }
}
