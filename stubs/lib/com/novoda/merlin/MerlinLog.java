// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: its debug log.
package com.novoda.merlin;

import android.util.Log;

class MerlinLog {

    private MerlinLog() {
    }

    static void log(String message) {
        Log.d("Merlin", message);
    }
}
