// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the bound service that runs the NetworkMonitor. The app's
// manifest must declare it: <service android:name="com.novoda.merlin.MerlinService" android:exported="false"/>.
package com.novoda.merlin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MerlinService extends Service {

    private static boolean bound;

    private final LocalBinder binder = new LocalBinder();
    private NetworkMonitor networkMonitor;
    private MerlinDispatcher dispatcher;

    static boolean isBound() {
        return bound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopMonitor();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        bound = false;
        stopMonitor();
        super.onDestroy();
    }

    private void stopMonitor() {
        if (networkMonitor != null) {
            networkMonitor.stop();
            networkMonitor = null;
        }
    }

    /**
     * ServiceConnector hands each new connection's monitor and dispatcher in through this binder.
     */
    class LocalBinder extends Binder {

        void setNetworkMonitor(NetworkMonitor monitor) {
            stopMonitor();
            networkMonitor = monitor;
        }

        void setDispatcher(MerlinDispatcher merlinDispatcher) {
            dispatcher = merlinDispatcher;
        }

        /**
         * Reports the state at bind, then starts watching for changes.
         */
        void onBindComplete() {
            dispatcher.onBind();
            networkMonitor.start(dispatcher);
        }
    }
}
