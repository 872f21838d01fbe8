package com.novoda.merlin;

import android.content.Context;

/**
 * Each init method is optional. A list and its registry stay null unless its init was called, and
 * build passes them on as they are.
 */
public class MerlinBuilder {
    private CallbackList<NetworkEvent> networkListeners;
    private CallbackList<ConnectivityEvent> connectivityListeners;
    private CallbackList<ConnectivityCallback> callbacks;

    private ListenerRegistry listenerRegistry;
    private ConnectivityNotifier notifier;
    private ConnectivityCallbackRegistry callbackRegistry;
    private NetworkInfoProvider infoProvider;

    /**
     * Always the default config, because nothing in this class replaces it.
     */
    private MerlinConfig config = MerlinConfig.createDefault();

    MerlinBuilder() {
        infoProvider = new NetworkInfoProvider.DefaultNetworkInfoProvider();
    }

    /**
     * Registers the builder to be ready to bind network listeners
     * @return the builder
     */
    public MerlinBuilder initNetworkListeners() {
        // The registry and the EventDispatcher created in build share this one list, so both see
        // the same listeners.
        networkListeners = new CallbackList<>();
        listenerRegistry = new ListenerRegistry(networkListeners);
        return this;
    }

    /**
     * Registers the builder to be ready to bind connectivity callbacks
     * @return the builder
     */
    public MerlinBuilder initConnectivityListeners() {
        connectivityListeners = new CallbackList<>();
        notifier = new ConnectivityNotifier(connectivityListeners);
        return this;
    }

    /**
     * Registers the builder to be ready to register callbacks
     * @return the builder
     */
    public MerlinBuilder initCallbacks() {
        callbacks = new CallbackList<>();
        callbackRegistry = new ConnectivityCallbackRegistry(callbacks);
        return this;
    }

    /**
     * Returns a configured instance of Merlin
     * @param context {@link Context} to run the service in
     * @return a configured instance of Merlin
     */
    public MerlinController build(Context context) {
        // Every build makes a new connector and dispatcher over the same lists, so controllers
        // built from one builder share listeners.
        ServiceConnector connector = new ServiceConnector(context, listenerRegistry, notifier, callbackRegistry, config, infoProvider);
        EventDispatcher eventDispatcher = new EventDispatcher(networkListeners, connectivityListeners, callbacks);
        return new MerlinController(connector, eventDispatcher);
    }

}
