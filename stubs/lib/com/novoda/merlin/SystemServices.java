// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the system services Merlin reads.
package com.novoda.merlin;

import android.content.Context;
import android.net.ConnectivityManager;

class SystemServices {

    private final ConnectivityManager connectivityManager;

    private SystemServices(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    static SystemServices from(Context context) {
        return new SystemServices((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    ConnectivityManager connectivityManager() {
        return connectivityManager;
    }
}
