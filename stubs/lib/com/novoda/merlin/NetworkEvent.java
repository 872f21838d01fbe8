// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the callback told when the device connects.
package com.novoda.merlin;

public interface NetworkEvent {

    /**
     * The device has a network connection again.
     */
    void onConnect();
}
