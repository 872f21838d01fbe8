/*
 * Binds to and unbinds from MerlinService for one Context, and once Android reports the
 * connection, wires the service's local binder with a NetworkMonitor and a MerlinDispatcher. The
 * listener registry, notifier and callback registry from the builder are bundled into
 * ServiceDependencies and passed to the MerlinDispatcher built in onServiceConnected. unbind does
 * nothing until bind has run, and it clears the connection so a later bind starts with a fresh
 * one.
 */
package com.novoda.merlin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

class ServiceConnector {

    private NetworkInfoProvider infoProvider;

    private MerlinServiceConnection serviceConnection;
    private final Context context;
    private final ServiceDependencies dependencies;
    private MerlinConfig merlinConfig;

    ServiceConnector(
            Context context,
            ListenerRegistry listenerRegistry,
            ConnectivityNotifier notifier,
            ConnectivityCallbackRegistry callbackRegistry,
            MerlinConfig merlinConfig,
            NetworkInfoProvider infoProvider) {

        this.infoProvider = infoProvider;

        // Any of the three may be null: MerlinBuilder passes its fields as they are, and each
        // stays null unless its matching init method was called first.
        this.dependencies = new ServiceDependencies(listenerRegistry, notifier, callbackRegistry);
        this.context = context;
        this.merlinConfig = merlinConfig;
    }

    void bind() {
        // Repeated bind calls reuse one connection object until unbind clears it.
        if (serviceConnection == null) {
            serviceConnection = new MerlinServiceConnection(context, dependencies, merlinConfig, infoProvider);
        }
        Intent intent = new Intent(context, MerlinService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding completes asynchronously, so
        // the wiring happens later in onServiceConnected, not before bind returns.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void unbind() {
        // Returns without effect when MerlinService.isBound() is false or no connection exists,
        // that is, when bind has not run since the last unbind.
        if (!MerlinService.isBound() || serviceConnection == null) {
            return;
        }
        context.unbindService(serviceConnection);
        // stopService follows unbindService, so the service also ends if it was started and not
        // only bound.
        context.stopService(new Intent(context, MerlinService.class));
        serviceConnection = null;
    }

    private static class ServiceDependencies {

        private final ListenerRegistry listenerRegistry;
        private final ConnectivityNotifier notifier;
        private final ConnectivityCallbackRegistry callbackRegistry;

        ServiceDependencies(ListenerRegistry listenerRegistry, ConnectivityNotifier notifier, ConnectivityCallbackRegistry callbackRegistry) {
            this.listenerRegistry = listenerRegistry;
            this.notifier = notifier;
            this.callbackRegistry = callbackRegistry;
        }

    }

    private static class MerlinServiceConnection implements ServiceConnection {

        private final Context context;
        private final ServiceDependencies dependencies;
        private final MerlinConfig merlinConfig;
        private final NetworkInfoProvider infoProvider;

        MerlinServiceConnection(Context context, ServiceDependencies dependencies, MerlinConfig merlinConfig, NetworkInfoProvider infoProvider) {
            this.context = context;
            this.dependencies = dependencies;
            this.merlinConfig = merlinConfig;
            this.infoProvider = infoProvider;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MerlinLog.log("onServiceConnected");
            // The cast holds only for the binder MerlinService returns in this process, which is
            // the class the intent in bind targets.
            MerlinService.LocalBinder merlinBinder = (MerlinService.LocalBinder) binder;

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityHelper connectivityHelper = new ConnectivityHelper(connectivityManager);
            NetworkMonitor networkMonitor = new NetworkMonitor(context,
                    connectivityManager, new NetworkStateReader(),
                    connectivityHelper);

            SystemStateSource systemStateSource = new SystemStateSource(SystemServices.from(context));
            EventFilter eventFilter = EventFilter.create(merlinConfig, infoProvider);
            MerlinDispatcher dispatcher = new MerlinDispatcher(systemStateSource, dependencies.notifier, dependencies.listenerRegistry, dependencies.callbackRegistry, eventFilter);

            // Monitor and dispatcher are both set before onBindComplete, so the binder holds them
            // when it is told binding is done.
            merlinBinder.setNetworkMonitor(networkMonitor);
            merlinBinder.setDispatcher(dispatcher);
            merlinBinder.onBindComplete();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}
