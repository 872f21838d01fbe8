// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: reads the network state after a change NetworkMonitor saw.
package com.novoda.merlin;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

class NetworkStateReader {

    /**
     * @param network the new default network, or null when it was lost
     */
    NetworkInfo fromNetwork(ConnectivityHelper helper, Network network) {
        return network == null ? null : helper.networkInfo(network);
    }

    NetworkInfo fromBroadcast(ConnectivityHelper helper, Intent intent) {
        return intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? null : helper.activeNetworkInfo();
    }
}
