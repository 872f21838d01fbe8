// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the callback told the connection state once the service is bound.
package com.novoda.merlin;

public interface ConnectivityCallback {

    /**
     * The service is bound; isConnected is the state at that moment.
     */
    void onBind(boolean isConnected);
}
