// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: tells the registered ConnectivityCallbacks the state on bind.
package com.novoda.merlin;

class ConnectivityCallbackRegistry {

    private final CallbackList<ConnectivityCallback> callbacks;

    ConnectivityCallbackRegistry(CallbackList<ConnectivityCallback> callbacks) {
        this.callbacks = callbacks;
    }

    void onBind(boolean isConnected) {
        for (ConnectivityCallback callback : callbacks) {
            callback.onBind(isConnected);
        }
    }
}
