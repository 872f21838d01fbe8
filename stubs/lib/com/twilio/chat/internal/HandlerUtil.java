// Stands in for com.twilio.chat.internal.HandlerUtil of the Twilio Chat SDK (not served): the handler on
// which listener callbacks run, that of the calling thread's looper, else the main thread's.
package com.twilio.chat.internal;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {
    private HandlerUtil() {
    }

    public static Handler setupListenerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
