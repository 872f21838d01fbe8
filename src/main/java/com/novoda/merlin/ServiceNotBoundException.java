/*
 * Builds an IllegalStateException saying the given class must be bound to MerlinService; both
 * classes appear as Class.toString prints them.
 */
package com.novoda.merlin;

import java.util.Locale;

class ServiceNotBoundException extends IllegalStateException {

    static ServiceNotBoundException unboundServiceError(Class type) {
        String message = String.format(Locale.ENGLISH, "%s must be bound to %s.", type, MerlinService.class);
        return new ServiceNotBoundException(message);
    }

    private ServiceNotBoundException(String message) {
        super(message);
    }
}
