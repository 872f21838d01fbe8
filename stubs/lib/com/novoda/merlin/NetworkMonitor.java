// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: watches the system for connectivity changes.
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * From API 24 a default-network callback, before it the CONNECTIVITY_ACTION broadcast. Changes reach
 * the dispatcher on the main thread.
 */
class NetworkMonitor {

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final NetworkStateReader reader;
    private final ConnectivityHelper helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver receiver;

    NetworkMonitor(Context context, ConnectivityManager connectivityManager, NetworkStateReader reader, ConnectivityHelper helper) {
        this.context = context;
        this.connectivityManager = connectivityManager;
        this.reader = reader;
        this.helper = helper;
    }

    void start(final MerlinDispatcher dispatcher) {
        stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    post(dispatcher, reader.fromNetwork(helper, network));
                }

                @Override
                public void onLost(Network network) {
                    post(dispatcher, reader.fromNetwork(helper, null));
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatcher.onNetworkChange(reader.fromBroadcast(helper, intent));
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    void stop() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void post(final MerlinDispatcher dispatcher, final NetworkInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatcher.onNetworkChange(info);
            }
        });
    }
}
