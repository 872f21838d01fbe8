/*
 * Builds an IllegalStateException whose message, formatted with Locale.ENGLISH, uses the given
 * type's simple name twice to name the builder method that must run before registering that type.
 */
package com.novoda.merlin;

import java.util.Locale;

class CallbacksNotSetException extends IllegalStateException {

    static CallbacksNotSetException missingCallbacks(Class type) {
        String message = String.format(Locale.ENGLISH, "You must call Merlin.Builder.with%sCallbacks before registering a %s", type.getSimpleName(), type.getSimpleName());
        return new CallbacksNotSetException(message);
    }

    private CallbacksNotSetException(String message) {
        super(message);
    }
}
