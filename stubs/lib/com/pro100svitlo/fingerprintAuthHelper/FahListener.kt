// Stands in for FahListener of the fingerprintAuthHelper library (com.github.pro100svitlo:fingerprintAuthHelper,
// not served): what FingerprintAuthHelper reports to its owner.
package com.pro100svitlo.fingerprintAuthHelper

interface FahListener {

    /**
     * [errorType] is 200 + the framework's error code for an ended scan (207: locked out after too many
     * tries), 208 for a finger not recognized, 100 + the help code for a recoverable problem.
     */
    fun onFingerprintStatus(authSuccessful: Boolean, errorType: Int, errorMess: CharSequence?)

    /**
     * [milliseconds] is the lockout time left, above 0 only while locked out.
     */
    fun onFingerprintListening(listening: Boolean, milliseconds: Long)
}
