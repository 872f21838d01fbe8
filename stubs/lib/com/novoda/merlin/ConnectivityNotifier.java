// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: tells the registered ConnectivityEvents of a disconnect.
package com.novoda.merlin;

class ConnectivityNotifier {

    private final CallbackList<ConnectivityEvent> listeners;

    ConnectivityNotifier(CallbackList<ConnectivityEvent> listeners) {
        this.listeners = listeners;
    }

    void onDisconnect() {
        for (ConnectivityEvent listener : listeners) {
            listener.onDisconnect();
        }
    }
}
