// Stands in for FingerprintAuthHelper of the fingerprintAuthHelper library (com.github.pro100svitlo:fingerprintAuthHelper,
// not served): fingerprint scans over androidx.core's FingerprintManagerCompat, results to a FahListener.
package com.pro100svitlo.fingerprintAuthHelper

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

class FingerprintAuthHelper private constructor(context: Context, private val listener: FahListener) {

    private val fingerprintManager = FingerprintManagerCompat.from(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var cancellationSignal: CancellationSignal? = null

    // SystemClock.elapsedRealtime() at which a lockout ends; 0 when there is none.
    private var timeOutEnd = 0L

    // Reports the lockout time left each second until it is over.
    private val lockoutTicker = object : Runnable {
        override fun run() {
            val left = timeOutLeft()
            listener.onFingerprintListening(false, left)
            if (left > 0) mainHandler.postDelayed(this, minOf(left, 1000L))
        }
    }

    fun isHardwareEnable(): Boolean = fingerprintManager.isHardwareDetected

    fun isFingerprintEnrolled(): Boolean = fingerprintManager.hasEnrolledFingerprints()

    /**
     * True when there is a scanner with fingerprints enrolled; otherwise, with [showError], the reason
     * goes to onFingerprintStatus.
     */
    fun canListen(showError: Boolean = false): Boolean {
        val error = when {
            !isHardwareEnable() -> HARDWARE_DISABLED to "No fingerprint scanner is available."
            !isFingerprintEnrolled() -> NO_FINGERPRINTS to "No fingerprints are enrolled on this device."
            else -> return true
        }
        if (showError) listener.onFingerprintStatus(false, error.first, error.second)
        return false
    }

    /**
     * Starts a scan; false when the device cannot listen or a lockout is running. Throws SecurityException
     * without the fingerprint permission.
     */
    fun startListening(): Boolean {
        if (!canListen(true)) return false
        val left = timeOutLeft()
        if (left > 0) {
            listener.onFingerprintListening(false, left)
            return false
        }
        cancellationSignal?.cancel()
        val signal = CancellationSignal()
        cancellationSignal = signal
        fingerprintManager.authenticate(null, 0, signal, Callback(signal), null)
        listener.onFingerprintListening(true, 0)
        return true
    }

    fun stopListening(): Boolean {
        cancellationSignal?.cancel()
        cancellationSignal = null
        return false
    }

    /**
     * Clears a lockout whose time has run out; true when no lockout is left.
     */
    fun cleanTimeOut(): Boolean {
        if (timeOutLeft() > 0) return false
        timeOutEnd = 0
        return true
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(KEY_TIME_OUT_END, timeOutEnd)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        timeOutEnd = savedInstanceState.getLong(KEY_TIME_OUT_END, 0)
        if (timeOutLeft() > 0) {
            mainHandler.removeCallbacks(lockoutTicker)
            mainHandler.post(lockoutTicker)
        }
    }

    private fun timeOutLeft(): Long = maxOf(0L, timeOutEnd - SystemClock.elapsedRealtime())

    /**
     * Answers for one scan; once that scan is cancelled or replaced its answers are dropped.
     */
    private inner class Callback(private val signal: CancellationSignal) : FingerprintManagerCompat.AuthenticationCallback() {

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            if (signal !== cancellationSignal) return
            cancellationSignal = null
            listener.onFingerprintListening(false, 0)
            listener.onFingerprintStatus(true, 0, null)
        }

        override fun onAuthenticationFailed() {
            if (signal !== cancellationSignal) return
            listener.onFingerprintStatus(false, AUTH_NOT_RECOGNIZED, "Fingerprint not recognized. Try again.")
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
            if (signal !== cancellationSignal) return
            listener.onFingerprintStatus(false, HELP_ERROR_BASE + helpMsgId, helpString)
        }

        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            if (signal !== cancellationSignal) return
            cancellationSignal = null
            listener.onFingerprintStatus(false, AUTH_ERROR_BASE + errMsgId, errString)
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                // The system locks the scanner for 30 seconds after too many tries.
                timeOutEnd = SystemClock.elapsedRealtime() + LOCKOUT_MILLIS
                mainHandler.removeCallbacks(lockoutTicker)
                lockoutTicker.run()
            } else {
                listener.onFingerprintListening(false, 0)
            }
        }
    }

    class Builder(private val context: Context, private val listener: FahListener) {
        fun build() = FingerprintAuthHelper(context, listener)
    }

    private companion object {
        const val HARDWARE_DISABLED = -104
        const val NO_FINGERPRINTS = -102
        const val HELP_ERROR_BASE = 100
        const val AUTH_ERROR_BASE = 200
        const val AUTH_NOT_RECOGNIZED = 208
        const val LOCKOUT_MILLIS = 30_000L
        const val KEY_TIME_OUT_END = "com.pro100svitlo.fingerprintAuthHelper.TIME_OUT_END"
    }
}
