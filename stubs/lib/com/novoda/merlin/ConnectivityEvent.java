// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the callback told when the device loses its connection.
package com.novoda.merlin;

public interface ConnectivityEvent {

    /**
     * The device has no network connection any more.
     */
    void onDisconnect();
}
