// Stands in for FirebaseInstanceId of Firebase Instance ID (com.google.firebase:firebase-iid, left out: its
// tokens come from Google's servers, which can't be reached here). Each install gets its own token, made
// on first use and kept in the app's private storage; when a new one is made, the app's
// FirebaseInstanceIdService is started with com.google.firebase.INSTANCE_ID_EVENT, as Firebase does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String STORE = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /** This install's push token; the first call makes it and tells the app. */
    public String getToken() {
        String token;
        synchronized (this) {
            SharedPreferences store = store();
            token = store.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            // The token is made here and returned at once, while Firebase's getToken can return
            // null until its servers hand one out.
            token = UUID.randomUUID().toString();
            store.edit().putString(KEY_TOKEN, token).apply();
        }
        try {
            context.startService(new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName()));
        } catch (IllegalStateException | SecurityException e) {
            // Not allowed to start a service now (for example in the background); the new token is
            // still handed out.
        }
        return token;
    }

    /** Drops this install's token and, as Firebase does with auto-init on, makes a new one and tells the app. */
    public void deleteInstanceId() {
        synchronized (this) {
            store().edit().remove(KEY_TOKEN).apply();
        }
        getToken();
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the instance id in", e);
        }
    }
}
