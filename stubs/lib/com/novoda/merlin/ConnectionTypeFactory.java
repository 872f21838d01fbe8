// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: makes the ConnectionType for a config.
package com.novoda.merlin;

interface ConnectionTypeFactory {

    ConnectionType create(MerlinConfig merlinConfig);
}
