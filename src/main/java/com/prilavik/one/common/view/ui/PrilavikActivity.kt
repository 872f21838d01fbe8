package com.prilavik.one.common.view.ui

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.novoda.merlin.MerlinController
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.dataaccess.AppUsageReporting
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.messages.UiMessage
import com.prilavik.one.utils.ValidationState
import com.prilavik.one.utils.showToast
import java.util.Collections
import java.util.WeakHashMap

/**
 * Base of the app's activities. While resumed it keeps the PIN/touch lock, reports app usage,
 * watches connectivity and shows the dialogs, toasts and errors queued in [MessageQueue].
 */
open class PrilavikActivity : AppCompatActivity() {
    /** Marks an activity that is shown without asking for the PIN/touch unlock. */
    interface AuthExempt

    /**
     * At most one dialog: showProgress closes the earlier one first.
     */
    private var progressDialog: ProgressDialog? = null

    /** Set before leaving for another app (camera, gallery), so the return does not ask for the PIN. */
    private var pauseTime = 0L

    /**
     * Built in onCreate, started on every resume and stopped on every pause.
     */
    private lateinit var merlin: MerlinController

    /** Held weakly: a view keeps its own listener alive for as long as it needs it. */
    private val connectionListeners = Collections.newSetFromMap(WeakHashMap<(Boolean) -> Unit, Boolean>())
    /**
     * Held strongly, unlike the connection listeners, and never removed here, so they live as long
     * as the activity.
     */
    private val visibilityListeners = mutableListOf<(Boolean) -> Unit>()
    private val authStateListeners = mutableListOf<(Boolean) -> Unit>()

    /** The message of each kind that is shown now, so that it is shown only once. */
    private val shownMessages = mutableSetOf<UiMessage>()

    /** Whether the device has a network connection, as last reported by the connectivity monitor. */
    var isConnected = PrilavikOne.isForegroundAllowed
        private set

    private val screenTurnedOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The app counts as backgrounded now: the next resume asks for the PIN again.
            pauseTime = 0
            // Listeners are told the user is no longer unlocked.
            authStateListeners.forEach { it(false) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        merlin = MerlinController.DefaultBuilder().initNetworkListeners().initConnectivityListeners().initCallbacks().build(this)
        // Registered in onCreate and unregistered in onDestroy, so a screen-off is heard while
        // paused too.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(screenTurnedOffReceiver, IntentFilter("com.prilavik.one.SCREEN_TURNED_OFF"))

        // Null values and a message already on screen are skipped; dismissMessage takes it out of
        // the set, so it can be shown again later.
        MessageQueue.dialogs.observe(this, Observer { message ->
            if (message == null || !shownMessages.add(message)) return@Observer
            AlertDialog.Builder(this).setTitle(message.title).setMessage(message.message).apply {
                // A button is added only for each choice the message sets.
                message.positive?.let { setPositiveButton(it.text) { _, _ -> it.action() } }
                message.negative?.let { setNegativeButton(it.text) { _, _ -> it.action() } }
                message.neutral?.let { setNeutralButton(it.text) { _, _ -> it.action() } }
            }
                .setOnCancelListener { message.cancel?.invoke() }
                .setOnDismissListener { dismissMessage(message) }
                .show()
        })
        MessageQueue.errors.observe(this, Observer { error ->
            if (error == null || !shownMessages.add(error)) return@Observer
            AlertDialog.Builder(this).setTitle(R.string.error_text).setMessage(error.message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { dismissMessage(error) }
                .show()
        })
        // Toasts need no answer, so they leave the queue as soon as they are shown.
        MessageQueue.toasts.observe(this, Observer { toast ->
            toast ?: return@Observer
            showToast(this, toast.text)
            MessageQueue.dismiss(toast)
        })
    }

    override fun onResume() {
        super.onResume()
        PrilavikOne.resumeFromBackground(this)
        if (this !is AuthExempt) {
            // pauseTime > 0 means savePauseTime was called before leaving for another app.
            Authenticator.requirePinTouchAuthentication(this, pauseTime > 0)
        }
        // Cleared so that only the return right after savePauseTime is treated so.
        pauseTime = 0
        AppUsageReporting.onActivityResumed(javaClass.simpleName)

        // Stopping the monitor forgets its callbacks, so they are registered on every resume.
        merlin.registerNetworkListener { setConnected(true) }
        merlin.registerConnectivityListener { setConnected(false) }
        merlin.registerCallback { setConnected(it) }
        merlin.start()

        visibilityListeners.forEach { it(true) }
        // Auth listeners get the token's state on every resume.
        val authenticated = SecurityToken.getState() == ValidationState.Valid
        authStateListeners.forEach { it(authenticated) }
    }

    override fun onPause() {
        AppUsageReporting.onActivityPaused(javaClass.simpleName)
        merlin.stop()
        visibilityListeners.forEach { it(false) }
        super.onPause()
    }

    override fun onDestroy() {
        // Closes the dialog so it does not outlive the activity's window.
        dismissProgress()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenTurnedOffReceiver)
        super.onDestroy()
    }

    /** Called when the connection comes or goes; the base records it and tells the listeners. */
    open fun onConnectivityChanged(connected: Boolean) {
        // Recorded before the listeners run, so they can read the new state from isConnected.
        isConnected = connected
        connectionListeners.forEach { it(connected) }
    }

    /** Tells the listener the connection state now and on every change. */
    fun addConnectionListener(listener: (Boolean) -> Unit) {
        connectionListeners.add(listener)
        listener(isConnected)
    }

    /** Told true when this screen is resumed and false when it pauses. */
    fun addVisibilityListener(listener: (Boolean) -> Unit) {
        visibilityListeners.add(listener)
    }

    /** Told whether the user is signed in and unlocked: on resume, and false when the screen turns off. */
    fun addAuthStateListener(listener: (Boolean) -> Unit) {
        authStateListeners.add(listener)
    }

    /** Pull-to-refresh needs a connection. */
    fun isRefreshAllowed() = isConnected

    /** Call before starting another app for a result, so coming back does not lock the app. */
    fun savePauseTime() {
        pauseTime = System.currentTimeMillis()
    }

    fun closeScreen() {
        finish()
    }

    fun dpToPx(dp: Int) = ImageUtils.dpToPx(dp)

    fun showProgress(message: String) {
        dismissProgress()
        // Indeterminate and not cancelable, so it stays until dismissProgress.
        progressDialog = ProgressDialog.show(this, null, message, true, false)
    }

    fun showProgressRes(@StringRes id: Int) = showProgress(getString(id))

    /** Safe to call when no progress is shown. */
    fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun setConnected(connected: Boolean) {
        // The app-wide flag follows every report, even an unchanged one; listeners run only on a
        // change.
        PrilavikOne.isForegroundAllowed = connected
        if (connected != isConnected) {
            onConnectivityChanged(connected)
        }
    }

    private fun dismissMessage(message: UiMessage) {
        // Removed from the shown set before the queue drops it, so a message posted again can be
        // shown.
        shownMessages.remove(message)
        MessageQueue.dismiss(message)
    }
}
