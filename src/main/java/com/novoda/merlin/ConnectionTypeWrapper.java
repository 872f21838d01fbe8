/*
 * Delegates getValue to a ConnectionType that a DefaultConnectionTypeFactory builds once from the
 * given MerlinConfig; create is the only way in, since createFrom and the constructor are private.
 */
package com.novoda.merlin;

class ConnectionTypeWrapper implements ConnectionType {

    private final ConnectionType connectionType;

    static ConnectionTypeWrapper create(MerlinConfig merlinConfig) {
        return createFrom(new DefaultConnectionTypeFactory(), merlinConfig);
    }

    private static ConnectionTypeWrapper createFrom(ConnectionTypeFactory connectionTypeFactory, MerlinConfig merlinConfig) {
        return new ConnectionTypeWrapper(connectionTypeFactory.create(merlinConfig));
    }

    private ConnectionTypeWrapper(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    @Override
    public int getValue() {
        return connectionType.getValue();
    }
}
