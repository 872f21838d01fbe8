// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: reads state and type out of a network's NetworkInfo.
package com.novoda.merlin;

import android.net.NetworkInfo;

interface NetworkInfoProvider {

    /**
     * @param info null when there is no network
     */
    boolean isConnected(NetworkInfo info);

    int typeOf(NetworkInfo info);

    class DefaultNetworkInfoProvider implements NetworkInfoProvider {

        @Override
        public boolean isConnected(NetworkInfo info) {
            return info != null && info.isConnected();
        }

        @Override
        public int typeOf(NetworkInfo info) {
            return info == null ? ConnectionType.ANY : info.getType();
        }
    }
}
