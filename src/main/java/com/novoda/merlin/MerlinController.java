package com.novoda.merlin;

/**
 * Facade returned by MerlinBuilder.build: start and stop drive the service connection, and the
 * register methods go to the event dispatcher.
 */
public class MerlinController {

    private final ServiceConnector connector;
    private final EventDispatcher dispatcher;

    MerlinController(ServiceConnector connector, EventDispatcher dispatcher) {
        this.connector = connector;
        this.dispatcher = dispatcher;
    }

    /**
     * Starts the library's internals.
     */
    public void start() {
        // Repeated start calls reuse one connection object but call bindService each time.
        connector.bind();
    }

    /**
     * Stops the library's internals.
     */
    public void stop() {
        // Unbind is skipped when nothing is bound, but the dispatcher is stopped either way.
        connector.unbind();
        dispatcher.stop();
    }

    /**
     * Binds the provided callback to the library
     * @param networkListener the {@link NetworkEvent} to bind
     */
    public void registerNetworkListener(NetworkEvent networkListener) {
        dispatcher.registerNetworkListener(networkListener);
    }

    /**
     * Binds the provided callback to the library
     * @param connectivityListener the {@link ConnectivityEvent} to bind
     */
    public void registerConnectivityListener(ConnectivityEvent connectivityListener) {
        dispatcher.registerConnectivityListener(connectivityListener);
    }

    /**
     * Registers the provided callback to the library
     * @param connectivityCallback the {@link ConnectivityCallback} to register
     */
    public void registerCallback(ConnectivityCallback connectivityCallback) {
        dispatcher.registerCallback(connectivityCallback);
    }

    /**
     * Its implicit constructor lets code outside this package create a builder, even though
     * MerlinBuilder's constructor is package-private.
     */
    public static class DefaultBuilder extends MerlinBuilder {
    }
}
