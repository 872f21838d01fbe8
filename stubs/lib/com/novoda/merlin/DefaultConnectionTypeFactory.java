// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: takes the ConnectionType from the config.
package com.novoda.merlin;

class DefaultConnectionTypeFactory implements ConnectionTypeFactory {

    @Override
    public ConnectionType create(MerlinConfig merlinConfig) {
        return merlinConfig::connectionType;
    }
}
