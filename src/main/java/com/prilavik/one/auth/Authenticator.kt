/*
 * Coordinates re-authentication: callers register result callbacks per context and are sent to
 * AuthenticateActivity. onFullAuthSuccess invokes every registered callback with true, records a
 * preference flag and finishes that activity. logoutUser instead invokes them with false, resets
 * app state and restarts at LoginActivity. The pin/touch prompt is gated by pinAuthShown, which a
 * listener registered through PrilavikOne.addBackgroundListener sets back to false. Callback state
 * lives in a WeakHashMap keyed by context, so an entry disappears once its context is
 * garbage-collected.
 */
package com.prilavik.one.auth

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.common.dataaccess.AppUsageReporting
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import java.util.LinkedList
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Authenticator {

    /**
     * Weak keys mean a destroyed activity does not keep its callbacks alive. A context may map to
     * an empty set when it registered no callback.
     */
    private val contextCallbacks: WeakHashMap<Context, MutableSet<(Boolean) -> Unit>> =
        WeakHashMap()

    private val pendingCallbacks: MutableLiveData<LinkedList<(Boolean) -> Unit>> =
        MutableLiveData()

    /**
     * Creates the list on first use. postValue sets the LiveData value later on the main thread,
     * so the returned list becomes the value only after that post runs.
     */
    @Synchronized
    private fun getPendingCallbacks(): LinkedList<(Boolean) -> Unit> {
        var list = pendingCallbacks.value
        if (list == null) {
            list = LinkedList()
            pendingCallbacks.postValue(list)
        }
        return list
    }

    /**
     * Emits the head of the pending list without removing it, or null when the list is empty or
     * absent.
     */
    val callbackLiveData: LiveData<((Boolean) -> Unit)?> = MediatorLiveData<((Boolean) -> Unit)?>().apply {
        addSource(pendingCallbacks) {
            value = it?.peek()
        }
    }

    /**
     * Asks the user to re-authenticate. If no user id is stored, the user is logged out instead.
     * @param context Context using this mechanism. Used for showing the Authenticate dialog over.
     * @param callback will be called with the authentication result.
     */
    fun requireAuthentication(context: Context, callback: ((Boolean) -> Unit)? = null) {
        registerCallback(context, callback)
        // With no stored user id there is nothing to re-authenticate, so logoutUser runs and calls
        // the callback just registered with false.
        if (UserIdStore.encodedUserId.isNullOrBlank()) {
            logoutUser(context as? Activity)
        } else {
            // Inside AuthenticateActivity nothing new is started. Elsewhere, REORDER_TO_FRONT
            // brings an existing instance forward instead of stacking another.
            if (context !is AuthenticateActivity) {
                val authIntent = Intent(context, AuthenticateActivity::class.java)
                authIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                val isActivity = (context is Activity)
                // A non-Activity context such as the application context has no task, so NEW_TASK
                // is needed to start an activity from it.
                if (!isActivity) {
                    authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(authIntent)
                if (isActivity) {
                    (context as Activity).overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_no_animation)
                }
            }
        }
    }

    /**
     * While true, requirePinTouchAuthentication starts nothing.
     */
    private var pinAuthShown: Boolean = false

    init {
        PrilavikOne.addBackgroundListener { pinAuthShown = false }
    }

    fun requirePinTouchAuthentication(context: PrilavikActivity, force: Boolean = false) {
        if(force) pinAuthShown = true
        // A null setting counts as disabled, since only an exact true passes.
        if (!pinAuthShown && TenantSettings.pinLockEnabled.value == true) {
            AppLog.info("Starting pin/touch authentication. (Context is ${context.javaClass.simpleName})")
            val authIntent = Intent(context, AuthenticateActivity::class.java)
            authIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            authIntent.putExtra("com.prilavik.one.EXTRA_PIN_TOUCH_AUTH", true)
            context.startActivity(authIntent)
            context.overridePendingTransition(android.R.anim.fade_in, R.anim.activity_no_animation)
        }
    }

    private fun registerCallback(context: Context, callback: ((Boolean) -> Unit)?) {
        // Every caller gets an entry even without a callback. This lets logoutUser find the
        // context, dismiss its progress and start LoginActivity from it.
        if (!contextCallbacks.containsKey(context)) contextCallbacks[context] = mutableSetOf()
        if (callback != null) {
            contextCallbacks[context]?.add(callback)
            getPendingCallbacks().let { pendingCallbacksList ->
                if (pendingCallbacksList.isNotEmpty()) {
                    // Re-posting the changed list refreshes callbackLiveData, which re-reads its
                    // head.
                    pendingCallbacksList.remove(callback)
                    pendingCallbacks.postValue(pendingCallbacksList)
                }
            }
        }
    }

    fun logoutUser(activity: Activity?): Job {
        // Runs on the main thread because it shows a dialog and starts activities.
        return GlobalScope.launch(Dispatchers.Main) {
            AppUsageReporting.stopAllTimersRreportActivityToServer()

            var progressDialog: ProgressDialog? = null

            if (activity != null) {
                progressDialog = ProgressDialog(activity)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setMessage(activity.getString(R.string.logout_clear_data_progress))
                progressDialog!!.show()
            }
            PrilavikOne.resetEverything()

            // The dialog belongs to the activity's window, so it is dismissed only while that
            // activity is still alive.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed && progressDialog != null) progressDialog!!.dismiss()

            var startingContext: Context? = activity
            notifyCallbacks(false)
            // The last key visited becomes the launch context, falling back to the passed activity
            // when no context is registered. WeakHashMap iteration order is unspecified.
            contextCallbacks.keys.forEach {
                startingContext = it
                if (it is PrilavikActivity) it.dismissProgress()
            }
            // Clearing after notifying means each registered callback fires once per logout.
            contextCallbacks.clear()

            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to screens
            // from the logged-out session.
            if (startingContext != null && startingContext !is LoginActivity) {
                startingContext!!.startActivity(Intent(startingContext, LoginActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }

    }

    fun onFullAuthSuccess(context: AuthenticateActivity) {
        notifyCallbacks(true)
        contextCallbacks.clear()
        // Counts the pin prompt as already shown, so it does not appear right after a full login.
        pinAuthShown = true
        SecurePreferences.edit().putBoolean("com.prilavik.one.PREF_KEY_FULL_AUTH_HAPPENED", true).apply()
        PrilavikChatService.onLoginCompleted()
        context.finish()
    }

    /**
     * Returns whether a full authentication has been recorded.
     *
     * @see Authenticator.onFullAuthSuccess
     */
    fun isFullAuthHappened(): Boolean {
        // If the flag was never written, the default is the negation of hasNoPushPreference.
        return SecurePreferences.getBoolean("com.prilavik.one.PREF_KEY_FULL_AUTH_HAPPENED", !PushNotificationUtils.hasNoPushPreference())
    }

    private fun notifyCallbacks(success: Boolean) {
        contextCallbacks.values.forEach { it.forEach { it.invoke(success) } }
    }
}
