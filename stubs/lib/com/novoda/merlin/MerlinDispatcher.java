// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: passes the bind state and each connect/disconnect to the callbacks.
package com.novoda.merlin;

import android.net.NetworkInfo;

/**
 * Any of the notifier and registries may be null when the builder's matching init was not called.
 */
class MerlinDispatcher {

    private final SystemStateSource systemStateSource;
    private final ConnectivityNotifier notifier;
    private final ListenerRegistry listenerRegistry;
    private final ConnectivityCallbackRegistry callbackRegistry;
    private final EventFilter eventFilter;

    MerlinDispatcher(SystemStateSource systemStateSource, ConnectivityNotifier notifier, ListenerRegistry listenerRegistry,
                     ConnectivityCallbackRegistry callbackRegistry, EventFilter eventFilter) {
        this.systemStateSource = systemStateSource;
        this.notifier = notifier;
        this.listenerRegistry = listenerRegistry;
        this.callbackRegistry = callbackRegistry;
        this.eventFilter = eventFilter;
    }

    /**
     * Records the state at bind, so that only later changes reach the connect/disconnect callbacks.
     */
    void onBind() {
        boolean connected = eventFilter.isConnected(systemStateSource.currentNetworkInfo());
        eventFilter.isChange(connected);
        if (callbackRegistry != null) {
            callbackRegistry.onBind(connected);
        }
    }

    void onNetworkChange(NetworkInfo info) {
        boolean connected = eventFilter.isConnected(info);
        if (!eventFilter.isChange(connected)) {
            return;
        }
        if (connected) {
            if (listenerRegistry != null) {
                listenerRegistry.onConnect();
            }
        } else if (notifier != null) {
            notifier.onDisconnect();
        }
    }
}
