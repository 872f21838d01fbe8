// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the connection type that counts as connected.
package com.novoda.merlin;

interface ConnectionType {

    int ANY = -1;

    /**
     * A ConnectivityManager.TYPE_* value, or ANY.
     */
    int getValue();
}
