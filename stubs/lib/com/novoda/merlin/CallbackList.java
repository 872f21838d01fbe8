// Stands in for a collaborator of the Merlin connectivity library (com.novoda:merlin, not served) that
// src/main/java/com/novoda/merlin lacks: the list of registered callbacks of one kind.
package com.novoda.merlin;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Callbacks are added from the app while events walk the list, so a copy-on-write list is used.
 */
class CallbackList<T> extends CopyOnWriteArrayList<T> {
}
