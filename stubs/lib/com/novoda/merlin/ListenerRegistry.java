// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: tells the registered NetworkEvents of a connect.
package com.novoda.merlin;

class ListenerRegistry {

    private final CallbackList<NetworkEvent> listeners;

    ListenerRegistry(CallbackList<NetworkEvent> listeners) {
        this.listeners = listeners;
    }

    void onConnect() {
        for (NetworkEvent listener : listeners) {
            listener.onConnect();
        }
    }
}
