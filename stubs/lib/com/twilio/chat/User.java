// Stands in for com.twilio.chat.User of the Twilio Chat SDK (not served): the type of the user events of
// ChatClientListener, which this stand-in does not raise.
package com.twilio.chat;

public class User {
    public enum UpdateReason {
        FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE, REACHABILITY_NOTIFIABLE
    }

    private final String friendlyName;

    User(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
