// Stands in for the connection of the Twilio Chat SDK (com.twilio:chat-android, not served) to Twilio's
// cloud: plain HTTP to the cloud URL that the access token names (claim "x_cloud_url", written by the
// company-server stand-in, which plays the cloud), the token sent in X-Twilio-Token. Answers and events are
// handed to the app on the main thread.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Cloud {
    /** A failed call, as the ErrorInfo the app is given. */
    static final class Failure extends Exception {
        final ErrorInfo info;

        Failure(int status, String message) {
            super(message);
            info = new ErrorInfo(status, message);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private volatile String token;

    Cloud(String token) throws Failure {
        url = claims(token).optString("x_cloud_url");
        if (url.isEmpty()) throw new Failure(400, "The access token names no chat service");
        this.token = token;
    }

    void setToken(String token) {
        this.token = token;
    }

    /** The claims of a JWT access token (its middle part). */
    static JSONObject claims(String token) throws Failure {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) throw new Failure(400, "Malformed access token");
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Failure(400, "Malformed access token");
        }
    }

    JSONObject get(String path, int readTimeoutMillis) throws Failure {
        return call("GET", path, null, readTimeoutMillis);
    }

    JSONObject post(String path, String body) throws Failure {
        return call("POST", path, body, 30_000);
    }

    private JSONObject call(String method, String path, String body, int readTimeoutMillis) throws Failure {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(readTimeoutMillis);
            c.setRequestProperty("X-Twilio-Token", token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status >= 400) throw new Failure(status, text.isEmpty() ? "HTTP " + status : text);
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new Failure(0, String.valueOf(e));
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static void onMain(Runnable r) {
        MAIN.post(r);
    }

    /** A call off the main thread whose answer reaches listener on the main thread. */
    interface Call<T> {
        T run() throws Failure, JSONException;
    }

    static <T> void async(Call<T> call, CallbackListener<T> listener) {
        new Thread(() -> {
            try {
                T result = call.run();
                if (listener != null) onMain(() -> listener.onSuccess(result));
            } catch (Failure f) {
                if (listener != null) onMain(() -> listener.onError(f.info));
            } catch (JSONException e) {
                if (listener != null) onMain(() -> listener.onError(new ErrorInfo(0, String.valueOf(e))));
            }
        }, "twilio-chat-call").start();
    }
}
