// Stands in for com.twilio.chat.StatusListener of the Twilio Chat SDK (not served): the outcome of a call
// without a result, delivered on the main thread.
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
