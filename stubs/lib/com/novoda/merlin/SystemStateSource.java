// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the network state as the system has it now.
package com.novoda.merlin;

import android.net.NetworkInfo;

class SystemStateSource {

    private final SystemServices systemServices;

    SystemStateSource(SystemServices systemServices) {
        this.systemServices = systemServices;
    }

    NetworkInfo currentNetworkInfo() {
        return systemServices.connectivityManager().getActiveNetworkInfo();
    }
}
