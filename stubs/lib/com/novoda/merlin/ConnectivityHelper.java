// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the ConnectivityManager queries NetworkStateReader makes.
package com.novoda.merlin;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

class ConnectivityHelper {

    private final ConnectivityManager connectivityManager;

    ConnectivityHelper(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    NetworkInfo activeNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    NetworkInfo networkInfo(Network network) {
        return connectivityManager.getNetworkInfo(network);
    }
}
