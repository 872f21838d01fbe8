/*
 * Keeps this device's push registration in step with the server and mirrors the user's push choice
 * in pushEnabled, which is persisted in preferences. Public calls launch coroutines on the main
 * thread that run togglePushNotifications, which reuses or fetches the FCM token, builds a JSON
 * body and posts a subscribe, unsubscribe or refresh request off the main thread. Token refresh is
 * time-gated: fetchRegistrationToken stamps the refresh time and isTokenExpired compares against
 * it. requestTokenRefresh clears that stamp and broadcasts locally, so the receiver registered in
 * init runs refreshPushNotificationTokenAsync.
 */
package com.prilavik.one.common.dataaccess

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.iid.FirebaseInstanceId
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.BoolResult
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.ValidationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As a Kotlin object, init runs on first access to any member, so the receiver is registered
 * before requestTokenRefresh can send its broadcast.
 */
object PushNotificationUtils {

    // Tokens older than 12 hours are refreshed.
    private const val PUSH_EXPIRE_TIME_MS = 43200000L
    /**
     * Sent as the string value of deviceType in every request body.
     */
    private const val DEVICE_TYPE_ANDROID = "1"
    private const val LOG_FCM_REGISTERED = "FCM registered."

    private val preferences = SecurePreferences.migratingPreferences
    private val localBroadcastManager = LocalBroadcastManager.getInstance(PrilavikOne.instance)

    /**
     * Exposed read-only, but togglePushNotifications casts it back to set values; every set is
     * written to "PushNotify", with null stored as false.
     */
    val pushEnabled: LiveData<Boolean> = object : MutableLiveData<Boolean>(preferences.getBoolean("PushNotify", false)) {
        override fun setValue(enabled: Boolean?) {
            super.setValue(enabled)

            // Save value to preferences for app start.
            preferences.edit().putBoolean("PushNotify", enabled ?: false).apply()
        }
    }

    init {
        // requestTokenRefresh asks for this when the push token has changed.
        localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshPushNotificationTokenAsync()
            }
        }, IntentFilter("com.prilavik.one.NEEDS_PUSH_TOKEN_REFRESH"))
    }

    /**
     * Stays true until a toggle succeeds, and becomes true again after clearPushInfoAsync removes
     * the key.
     */
    fun hasNoPushPreference(): Boolean {
        return !preferences.contains("PushNotify")
    }

    /**
     * With forceRefresh off, a successful request updates pushEnabled and toasts if the state
     * changed.
     */
    fun togglePushNotificationsAsync(subscribe: Boolean) = GlobalScope.launch(Dispatchers.Main) {
        togglePushNotifications(subscribe, forceRefresh = false, silent = false)
    }

    fun refreshPushNotificationTokenAsync() = GlobalScope.launch(Dispatchers.Main) {
        // A missing stamp reads as 0, so after requestTokenRefresh clears it, this check passes at
        // once.
        if (pushEnabled.value == true && isTokenExpired()) {
            // Forced refresh fetches a fresh token, posts to RefreshToken and leaves pushEnabled
            // as it was.
            togglePushNotifications(true, true, false)
        }
    }

    fun clearPushInfoAsync() = GlobalScope.launch(Dispatchers.Main) {
        // The unsubscribe is awaited in this coroutine, so it still reads the saved token before
        // the keys below are removed.
        togglePushNotifications(false, false, true)
        preferences.edit()
            .remove("PushNotify")
            .remove("appVersion")
            .remove("com.prilavik.one.REFRESH_TOKEN_TIME")
            .remove("registration_id")
            .apply()
    }

    fun requestTokenRefresh() {
        // Removing the stamp makes isTokenExpired return true, so the broadcast's refresh is not
        // skipped by the 12-hour gate.
        preferences.edit().remove("com.prilavik.one.REFRESH_TOKEN_TIME").apply();
        localBroadcastManager.sendBroadcast(Intent("com.prilavik.one.NEEDS_PUSH_TOKEN_REFRESH"))
    }

    private fun isTokenExpired(): Boolean {
        val lastRefreshTime = preferences.getLong("com.prilavik.one.REFRESH_TOKEN_TIME", 0)
        // Example: a stamp of 1,000 ms counts as expired once the clock passes 43,201,000 ms.
        val expiring = lastRefreshTime + PUSH_EXPIRE_TIME_MS
        return System.currentTimeMillis() > expiring
    }

    private fun fetchRegistrationToken(skipRefresh: Boolean): String? {
        val savedToken = getSavedRegistrationId()
        val fcmToken = FirebaseInstanceId.getInstance().token
        // Stamped only when the caller sends the token itself, so isTokenExpired waits another 12
        // hours; a fetch that goes on to refreshPushNotificationTokenAsync below leaves it, as that
        // check would otherwise keep the changed token from being sent.
        if (skipRefresh) {
            preferences.edit().putLong("com.prilavik.one.REFRESH_TOKEN_TIME", System.currentTimeMillis()).apply()
        }

        // A null token saves nothing and is returned as null; an unchanged token is returned
        // without saving.
        if (fcmToken != null && fcmToken != savedToken) {
            AppLog.checkTag(LOG_FCM_REGISTERED)

            saveRegistrationId(fcmToken)

            // A first token (no saved one) is only saved here, not sent; sending is left to the
            // caller.
            if (!skipRefresh && savedToken != null && pushEnabled.value == true) {
                // Refresh the server with the new token
                refreshPushNotificationTokenAsync()
            }
        }

        return fcmToken
    }

    private fun saveRegistrationId(registrationId: String) {
        val appVersion = getAppVersionCode()
        AppLog.info("Saving FCM regId on app version $appVersion")

        // The version is stored with the token so getSavedRegistrationId can treat the token as
        // stale after an app update.
        preferences.edit()
            .putString("registration_id", registrationId)
            .putInt("appVersion", appVersion)
            .apply()
    }

    private fun getAppVersionCode(): Int {
        return try {
            val app = PrilavikOne.instance
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Failing to find the app's own package is turned into an unchecked exception that
            // propagates to the caller.
            throw RuntimeException("Could not get package name: $e")
        }

    }

    private fun getSavedRegistrationId(): String? {
        val registrationId = preferences.getString("registration_id", null)
        if (registrationId == null) {
            AppLog.info("FCM registration token not found in preferences.")
            return null
        }

        // The default makes a token saved without a version count as stale and trigger a new
        // fetch.
        val registeredVersion = preferences.getInt("appVersion", Int.MIN_VALUE)
        val currentVersion = getAppVersionCode()
        if (registeredVersion != currentVersion) {
            AppLog.info("FCM - App version changed.")
            return null
        }

        return registrationId
    }

    @SuppressLint("HardwareIds")
    private suspend fun togglePushNotifications(subscribe: Boolean, forceRefresh: Boolean, silent: Boolean = false) {
        // A missing or stale token, or a forced refresh, fetches from FCM, which also stamps the
        // refresh time.
        var registrationId = getSavedRegistrationId()
        if (registrationId == null || forceRefresh) {
            registrationId = fetchRegistrationToken(true)
        }
        val wantSubscribe = subscribe
        val deviceId = Settings.Secure.getString(PrilavikOne.instance.contentResolver, Settings.Secure.ANDROID_ID)
        val brand = PrilavikOne.instance.getString(R.string.push_brand)

        val content = "{" +
                "\"token\":\"$registrationId\"," +
                "\"deviceType\":\"$DEVICE_TYPE_ANDROID\"," +
                "\"deviceId\":\"$deviceId\"," +
                "\"brand\":\"$brand\"" +
                "}"

        // The network call runs on Dispatchers.Default. It yields null when the security token is
        // not Valid, and that null falls into the error branch below.
        val result = withContext(Dispatchers.Default) {
            if (SecurityToken.getValidationState() == ValidationState.Valid) {
                if (wantSubscribe) {
                    val urlType = if (forceRefresh) "RefreshToken" else "SubscribeToPush"
                    HttpHelper.post(urlType, content, true, silent = silent)
                } else {
                    HttpHelper.post("UnSubscribeFromPush", content, true, silent = silent)
                }
            } else null
        }

        AppLog.checkTag("togglePushNotifications $result", tag = "PushNotification")

        // Only a BoolResult carrying true counts as success.
        if (result is BoolResult && result.data) {
            if (!forceRefresh) {
                // Read before the assignment so the toast shows only when the state actually
                // changed.
                val hadSubscribed = pushEnabled.value ?: false
                (pushEnabled as MutableLiveData<Boolean>).value = wantSubscribe

                if (!silent && hadSubscribed != wantSubscribe) {
                    val tipsId = if (wantSubscribe) {
                        R.string.pref_push_subscribe_success
                    } else {
                        R.string.pref_push_unsubscribe_success
                    }
                    MessageQueue.showToastRes(tipsId)
                }
            }
        } else {
            if (!silent) {
                MessageQueue.showToastRes(R.string.push_notification_error)
            }
            (pushEnabled as MutableLiveData<Boolean>).value = pushEnabled.value
        }
    }

}
