// Stands in for FirebaseInstanceIdService of Firebase Instance ID (com.google.firebase:firebase-iid, left
// out, see FirebaseInstanceId here): started with com.google.firebase.INSTANCE_ID_EVENT when the token
// changes, it calls onTokenRefresh. The app's subclass is declared in the manifest with that action.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called when the token has changed; get the new one from FirebaseInstanceId.getToken. */
    public void onTokenRefresh() {
    }
}
