/*
 * Sends info, warn and error messages to Android's Log and to LogReporter, while the debug-style
 * entry points (debug, checkTag, d) return without output. Each non-debug method funnels into the
 * private log. It replaces a null or blank message, writes at the chosen level, prints any stack
 * trace, then reports the message and any exception message.
 */
package com.prilavik.one.utils

import android.util.Log
import com.prilavik.one.data.LogReporter

object AppLog {
    // Debug output is disabled; messages passed here are dropped.
    @JvmStatic
    @JvmOverloads
    fun debug(message: String?, exception: Exception? = null, tag: String = "WorkHubAndroid") {
    }

    /** Detail traces; dropped like debug. */
    @JvmStatic
    @JvmOverloads
    fun checkTag(message: String?, exception: Exception? = null, tag: String = "WorkHubAndroid") =
        debug(message, exception, tag)

    /**
     * The category becomes the tag, but the call goes through debug, so nothing is written.
     */
    @JvmStatic
    @JvmOverloads
    fun d(message: String?, category: String = "WorkHubAndroid") = debug(message, null, category)

    @JvmStatic
    @JvmOverloads
    fun i(message: String?, tag: String = "WorkHubAndroid") = info(message, null, tag)

    /**
     * Same as i; this public overload is told apart from the private log by its parameter list.
     */
    @JvmStatic
    @JvmOverloads
    fun log(message: String?, tag: String = "WorkHubAndroid") = info(message, null, tag)

    @JvmStatic
    @JvmOverloads
    fun info(message: String?, exception: Exception? = null, tag: String = "WorkHubAndroid") =
        log(tag, Log.INFO, message, exception)

    @JvmStatic
    @JvmOverloads
    fun warn(message: String?, exception: Exception? = null, tag: String = "WorkHubAndroid") =
        log(tag, Log.WARN, message, exception)

    @JvmStatic
    @JvmOverloads
    fun error(message: String?, exception: Exception? = null, tag: String = "WorkHubAndroid") =
        log(tag, Log.ERROR, message, exception)

    private fun log(tag: String, level: Int, message: String?, exception: Exception?) {
        val logMessage = message.orNoLogMessage()

        when (level) {
            Log.DEBUG -> {
                Log.d(tag, logMessage)
            }
            Log.INFO -> {
                Log.i(tag, logMessage, exception)
            }
            Log.WARN -> {
                Log.w(tag, logMessage, exception)
            }
            Log.ERROR -> {
                Log.e(tag, logMessage, exception)
            }
        }

        // The trace is printed to standard error as well as being passed to Log above.
        exception?.printStackTrace()

        if (level != Log.DEBUG) {
            LogReporter.log(level, logMessage)
        }

        // The exception's message goes out as a separate, second LogReporter entry, so an
        // exception without a message adds nothing here.
        if (level != Log.DEBUG && exception != null && exception.message != null) {
            LogReporter.log(level, "Exception message was: ${exception.message}")
        }
    }

    /**
     * For example, null or "   " becomes "No log message."
     */
    private fun String?.orNoLogMessage(): String =
        if (!this.isNullOrBlank()) this else "No log message."

}
