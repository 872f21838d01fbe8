// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: adds the app's callbacks to the builder's lists.
package com.novoda.merlin;

class EventDispatcher {

    private final CallbackList<NetworkEvent> networkListeners;
    private final CallbackList<ConnectivityEvent> connectivityListeners;
    private final CallbackList<ConnectivityCallback> callbacks;

    EventDispatcher(CallbackList<NetworkEvent> networkListeners, CallbackList<ConnectivityEvent> connectivityListeners, CallbackList<ConnectivityCallback> callbacks) {
        this.networkListeners = networkListeners;
        this.connectivityListeners = connectivityListeners;
        this.callbacks = callbacks;
    }

    void registerNetworkListener(NetworkEvent networkListener) {
        register(networkListeners, networkListener, NetworkEvent.class);
    }

    void registerConnectivityListener(ConnectivityEvent connectivityListener) {
        register(connectivityListeners, connectivityListener, ConnectivityEvent.class);
    }

    void registerCallback(ConnectivityCallback connectivityCallback) {
        register(callbacks, connectivityCallback, ConnectivityCallback.class);
    }

    /**
     * Forgets every registered callback.
     */
    void stop() {
        clear(networkListeners);
        clear(connectivityListeners);
        clear(callbacks);
    }

    /**
     * A list is null when the builder's matching init was not called.
     */
    private static <T> void register(CallbackList<T> list, T callback, Class<T> type) {
        if (list == null) {
            throw CallbacksNotSetException.missingCallbacks(type);
        }
        list.add(callback);
    }

    private static void clear(CallbackList<?> list) {
        if (list != null) {
            list.clear();
        }
    }
}
