package com.prilavik.one

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.storage.StorageManager
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebStorage

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.common.dataaccess.AppUsageReporting
import com.prilavik.one.common.dataaccess.PushNotificationUtils
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.config.AppConfig.AppInfo
import com.prilavik.one.data.LogReporter
import com.prilavik.one.data.dal.PrilavikDatabase
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.DataCache
import com.prilavik.one.utils.SecurePreferences

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Main application.
 */
class PrilavikOne : MultiDexApplication(), LifecycleObserver {
    //region Private properties
    /**
     * Global switch used to keep track if app has gone into background.
     */
    private var backgrounded: Boolean = true

    /** Switch indicating if an activity is allowed to go into foreground. */
    private var foregroundAllowed: Boolean = true

    /**
     * Locker object.
     */
    private val backgroundLock = Any()

    /**
     * Receiver for screen off events.
     */
    private val screenOffReceiver = ScreenOffReceiver()

    /**
     * A set of objects listening for status on being backgrounded.
     */
    private val backgroundListeners: MutableSet<() -> Unit> =
        Collections.newSetFromMap<Function0<Unit>>(HashMap())
    //endregion

    //region Event methods
    override fun onCreate() {
        super.onCreate()

        // Set before anything else, since the companion properties and the screen-off receiver
        // read it.
        instance = this

        // Register application lifecycle observer.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        initPackageSettings()

        // Clear the authenticated flag.
        SecurePreferences
            .edit()
            .remove("isAuthenticated")
            .apply()

        // Deletes every file in the app's private files directory on each process start.
        purgeOldCache()
        // Listens from process start; backgrounding unregisters it and resumeFromBackground
        // registers it again.
        screenOffReceiver.registerScreenOffReceiver()
    }
    //endregion

    //region Application foreground & background
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        AppUsageReporting.reportActivityToServer()

        synchronized(backgroundLock) {
            AppLog.info("Background flag set", null, "PrilavikLifecycle")
            backgrounded = true

            // Listeners are called while the lock is held, so a listener that waits on another
            // thread taking this lock would deadlock.
            notifyBackgroundListeners()
        }

        // Also triggered by onReceive; the registered flag makes a second call harmless.
        screenOffReceiver.unregisterScreenOffReceiver()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        AppUsageReporting.reportActivityToServer()
    }
    //endregion

    //region Private functions
    private fun purgeOldCache() {
        val cached = fileList()
        if (cached.isNotEmpty()) {
            AppLog.debug("Purging old persisted cache.")

            for (name in cached) {
                deleteFile(name)
            }
        }
    }

    private fun initPackageSettings() {
        AppInfo.packageName = packageName
    }

    private fun notifyBackgroundListeners() {
        for (listener in backgroundListeners)
            listener.invoke()
    }
    //endregion

    //region Private classes
    /**
     * A static receiver for intent.SCREEN_OFF events.
     */
    private class ScreenOffReceiver : BroadcastReceiver() {
        /**
         * Switch indicating whether or not the receiver is registered.
         */
        private var registered: Boolean = false

        /**
         * Current active activity
         */
        private var activityRef: WeakReference<PrilavikActivity>? = null

        /**
         * Updates active activity reference.
         */
        fun setActivity(activity: PrilavikActivity) {
            activityRef = WeakReference(activity)
        }

        fun registerScreenOffReceiver() {
            synchronized(this) {
                if (!registered) {
                    // Registered through the application context, so it outlives individual
                    // activities until unregistered.
                    instance.registerReceiver(instance.screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
                    registered = true
                }
            }
        }

        fun unregisterScreenOffReceiver() {
            synchronized(this) {
                if (registered) {
                    instance.unregisterReceiver(this)
                    registered = false
                }
            }
        }

        /**
         * Screen Off event received.
         */
        override fun onReceive(context: android.content.Context, intent: Intent) {
            AppLog.info("Screen off event received", null, "PrilavikLifecycle")

            // Uses the same lock as onAppBackgrounded and resumeFromBackground, so the flag change
            // and listener calls from either path never interleave.
            synchronized(instance.backgroundLock) {
                AppLog.info("Background flag set", null, "PrilavikLifecycle")
                instance.backgrounded = true

                instance.notifyBackgroundListeners()

                // Called on the receiver's own monitor while the background lock is held;
                // resumeFromBackground takes these locks one after the other, never nested, so no
                // lock-order cycle arises.
                unregisterScreenOffReceiver()

                notifyScreenTurnedOff()
            }
        }

        /**
         * Informs the current active activity (if any) that the phone's screen has turned off and that
         * the app is now in background mode.
         */
        private fun notifyScreenTurnedOff() {
            // The weak reference lets a destroyed activity be collected; if it is gone, no
            // broadcast is sent.
            activityRef?.get()?.let { activity ->
                val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
                val screenTurnedOffIntent = Intent("com.prilavik.one.SCREEN_TURNED_OFF")

                localBroadcastManager.sendBroadcast(screenTurnedOffIntent)
            }
        }
    }
    //endregion

    @Suppress("NestedBlockDepth")
    companion object Companion {
        /**
         * Runtime application reference.
         */
        @JvmStatic
        lateinit var instance: PrilavikOne

        /**
         * Cached version of Server Base Url for fast access outside the main App settings manager.
         */
        private var cachedServerBaseUrl: String? = null

        /**
         * Cached server host name for fast access outside the main App settings manager.
         */
        private var cachedServerHost: String? = null

        //region Properties
        /** Application version name (VRelease) */
        val versionName: String by lazy {
            val srcName = "3.29.1".split(Regex("-"))
            if (srcName.isNotEmpty()) {
                // Keeps the part before the first "-", so "3.29.1" stays "3.29.1" and
                // "3.29.1-beta" becomes "3.29.1". The else branch always throws.
                srcName.take(srcName.indexOfLast { it.isNotEmpty() } + 1)[0]
            } else {
                emptyList<String>()[0]
            }
        }

        /** Application version name including build number. */
        val fullVersionName: String by lazy {
            "3.29.1 (144)"
        }

        /**
         * Strongly typed property for the server base Url.
         */
        var serverBaseUrl: String?
            get() {
                // Retrieve value from the cache or encrypted preferences.
                if (cachedServerBaseUrl == null) {
                    synchronized(PrilavikOne::class.java) {
                        if (cachedServerBaseUrl == null) {
                            // Double-checked: the outer test skips the lock once cached, and the
                            // inner one stops two threads from both loading. Falls back to the
                            // bundled resource URL when nothing is stored.
                            cachedServerBaseUrl = SecurePreferences.getString(
                                "ServerBaseUrl",
                                instance.getString(R.string.app_baseurl)
                            )
                        }
                    }
                }

                return cachedServerBaseUrl
            }
            set(value) {
                synchronized(PrilavikOne::class.java) {
                    SecurePreferences
                        .edit()
                        .putString("ServerBaseUrl", value)
                        .apply()

                    // The cache is updated under the same lock as the getter's load, so a
                    // concurrent read cannot store an older value over this one.
                    cachedServerBaseUrl = value
                }

                // Reset the token when the base URL is cleared.
                if (TextUtils.isEmpty(value)) {
                    // Runs outside the lock; empty or null both count as cleared.
                    SecurityToken.reset()
                }
            }

        /**
         * Strongly typed property for the server host name.
         */
        var serverHost: String?
            get() {
                // Retrieve value from the cache or the server base URL.
                if (cachedServerHost != null) {
                    return cachedServerHost
                }

                synchronized(PrilavikOne::class.java) {
                    if (cachedServerHost == null) {
                        try {
                            val baseUrl = serverBaseUrl
                            // A URL that fails to parse leaves the cache null, so the next read
                            // retries the parse.
                            cachedServerHost = if (baseUrl != null) URL(baseUrl).host else null
                        } catch (ex: MalformedURLException) {
                            AppLog.error("Error getting host name from server Url", ex)
                        }
                    }
                }

                return cachedServerHost
            }
            /**
             * Setting only replaces the cache; a null value makes the next read derive the host
             * again from serverBaseUrl.
             */
            private set(value) {
                cachedServerHost = value
            }

        /** Switch indicating if an activity is allowed to come into the foreground (resume). */
        @JvmStatic
        var isForegroundAllowed: Boolean
            get() = instance.foregroundAllowed
            set(value) {
                instance.foregroundAllowed = value
            }

        /** Estimated max size of the cache in bytes. */
        val cacheQuotaBytes: Long by lazy {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val st = instance.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    val appCacheDir = instance.cacheDir
                    val uuid = st.getUuidForPath(appCacheDir)
                    // Quota lookup only exists from API 26; older versions or any failure fall
                    // through to the default.
                    return@lazy st.getCacheQuotaBytes(uuid)
                }
            } catch (ex: Exception) {
                AppLog.error("Error getting cache quota size.", ex)
            }

            @Suppress("MagicNumber") // 10 MB default.
            return@lazy 10485760L
        }
        //endregion

        /**
         * Binds a background listener to application lifecycle events.
         */
        fun addBackgroundListener(listener: () -> Unit) {
            // Backed by a hash set, so adding the same function instance twice keeps one entry.
            instance.backgroundListeners.add(listener)
        }

        //region Application foreground & background
        /**
         * Resumes application from background, returning status about whether or not the app was backgrounded prior.
         */
        fun resumeFromBackground(activity: PrilavikActivity): Boolean {
            var result = false

            synchronized(instance.backgroundLock) {
                // Reads and clears the flag in one locked step, so only one resume sees true after
                // each backgrounding.
                result = instance.backgrounded

                AppLog.info("Background flag reset (was $result)", null, "PrilavikLifecycle")

                instance.backgrounded = false
            }

            if (result) {
                // After a real background the receiver was unregistered and must be registered
                // again.
                instance.screenOffReceiver.registerScreenOffReceiver()
            }
            instance.screenOffReceiver.setActivity(activity)

            return result
        }
        //endregion

        /** Clears all cookies that were saved when WebViews were used. */
        fun clearCookies() {
            val cookieManager = CookieManager.getInstance()

            // A null callback means completion is not reported.
            cookieManager.removeAllCookies(null)
        }

        /**
         * Resets all pending data and reverts the app back to the fresh state.
         */
        suspend fun resetEverything() {
            withContext(Dispatchers.Default) {
                // Reset the chat (channel list, Twilio client) if chat is enabled.
                val chatRefreshTask = if (TenantSettings.chatEnabled.value == true) {
                    PrilavikChatService.reset()
                } else {
                    null
                }

                // Cancel any leftover notifications in the bar.
                val nm = instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancelAll()

                // Clear push properties.
                val clearPush = PushNotificationUtils.clearPushInfoAsync()

                // Clear repository.
                withContext(Dispatchers.Main) {
                    // Runs on a different dispatcher and is awaited before the code below
                    // continues.
                    CardRepository.reset()
                }

                // Wait for jobs to finish.
                chatRefreshTask?.join()

                // Push info is cleared before the settings and preferences that follow are wiped.
                clearPush.join()

                // Clear all settings.
                serverBaseUrl = null
                // Clearing the base URL first means the host, once rebuilt, comes from the bundled
                // default URL.
                serverHost = null

                // Clear data cache
                DataCache.clear()

                // Delete cached web data.
                WebStorage.getInstance().deleteAllData()

                // Clear Logs
                LogReporter.clear()

                // Clear cookies
                clearCookies()

                // Clear persistent cache.
                SecurePreferences
                    .edit()
                    .clear()
                    .apply()

                // Clear database
                try {
                    // A failed wipe is logged and the rest of the reset still runs.
                    PrilavikDatabase.getInstance().resetDatabase()
                } catch (ex: SQLiteException) {
                    AppLog.error("Error while wiping database.", ex)
                }

                // Clear user account information, and reset to tenant default.
                UserIdStore.setUserId(null)
                // Done last, along with the token reset, so the user identity is cleared only
                // after the stored data is gone.
                UserData.clear()

                TenantSettings.reset()

                // Reset token
                SecurityToken.reset()
            }
        }
    }
}
