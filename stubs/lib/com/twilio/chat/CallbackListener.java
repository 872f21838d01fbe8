// Stands in for com.twilio.chat.CallbackListener of the Twilio Chat SDK (not served): the answer of an
// asynchronous call, delivered on the main thread.
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
