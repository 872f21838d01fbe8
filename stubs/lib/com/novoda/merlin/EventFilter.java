// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: decides what counts as connected and drops repeated states.
package com.novoda.merlin;

import android.net.NetworkInfo;

class EventFilter {

    private final ConnectionType connectionType;
    private final NetworkInfoProvider infoProvider;
    private Boolean lastConnected;

    private EventFilter(ConnectionType connectionType, NetworkInfoProvider infoProvider) {
        this.connectionType = connectionType;
        this.infoProvider = infoProvider;
    }

    static EventFilter create(MerlinConfig merlinConfig, NetworkInfoProvider infoProvider) {
        return new EventFilter(ConnectionTypeWrapper.create(merlinConfig), infoProvider);
    }

    /**
     * Connected means a connected network of the configured type.
     */
    boolean isConnected(NetworkInfo info) {
        int type = connectionType.getValue();
        return infoProvider.isConnected(info) && (type == ConnectionType.ANY || infoProvider.typeOf(info) == type);
    }

    /**
     * True when the state differs from the one last passed, which it then records.
     */
    boolean isChange(boolean connected) {
        if (lastConnected != null && lastConnected == connected) {
            return false;
        }
        lastConnected = connected;
        return true;
    }
}
