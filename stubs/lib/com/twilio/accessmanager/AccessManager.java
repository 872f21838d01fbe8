// Stands in for com.twilio.accessmanager.AccessManager (com.twilio:accessmanager-android, not served): holds
// the chat access token, tells its listener on the main thread three minutes before the token's expiry
// ("exp" claim) and at it, and hands each new token to the token update listeners.
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Twilio's AccessManager, this stub offers no getToken, isTokenExpired,
 * getTokenExpirationDate or removeTokenUpdateListener.
 */
public class AccessManager {
    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String error);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }

    private static final long WILL_EXPIRE_MILLIS = 3 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final List<TokenUpdateListener> tokenUpdateListeners = new CopyOnWriteArrayList<>();
    private final Runnable willExpire = this::willExpire;
    private final Runnable expired = this::expired;
    private volatile String token;

    public AccessManager(String token, Listener listener) {
        this.listener = listener;
        schedule(token);
    }

    public void addTokenUpdateListener(TokenUpdateListener listener) {
        tokenUpdateListeners.add(listener);
    }

    public void updateToken(String token) {
        schedule(token);
        if (token != null) {
            for (TokenUpdateListener l : tokenUpdateListeners) l.onTokenUpdated(token);
        }
    }

    private void schedule(String token) {
        this.token = token;
        handler.removeCallbacks(willExpire);
        handler.removeCallbacks(expired);
        if (token == null) return;
        long expiresAt;
        try {
            String[] parts = token.split("\\.");
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            expiresAt = new JSONObject(claims).getLong("exp") * 1000;
        } catch (RuntimeException | JSONException e) {
            handler.post(() -> listener.onError(this, "Malformed access token"));
            return;
        }
        long left = expiresAt - System.currentTimeMillis();
        handler.postDelayed(willExpire, Math.max(0, left - WILL_EXPIRE_MILLIS));
        handler.postDelayed(expired, Math.max(0, left));
    }

    private void willExpire() {
        if (token != null) listener.onTokenWillExpire(this);
    }

    private void expired() {
        if (token != null) listener.onTokenExpired(this);
    }
}
