// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the settings of one Merlin.
package com.novoda.merlin;

class MerlinConfig {

    private final int connectionType;

    private MerlinConfig(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Any connection type counts as connected.
     */
    static MerlinConfig createDefault() {
        return new MerlinConfig(ConnectionType.ANY);
    }

    int connectionType() {
        return connectionType;
    }
}
