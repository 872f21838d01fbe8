package com.prilavik.one.notify

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.main.CardsTestSupport.Companion.finishCardWork
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.notificationcenter.view.ui.NotificationCenterFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/**
 * The company-server stand-in on a free port, with the app pointed at it and signed in as Anna, and
 * the wait of CardsTestSupport that keeps the main looper running while the app's background work lands.
 */
class NotifyBackend : AutoCloseable {
    val server: BackendServer = BackendServer.start(0)
    /**
     * Every screen opened here is kept so [close] can destroy it.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    init {
        PrilavikOne.serverBaseUrl = server.baseUrl()
        PrilavikOne.isForegroundAllowed = true
        val connection = URL(server.baseUrl() + "account/signin/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("username=$USER&password=anna-pass".toByteArray()) }
        // Signed in with the user's form before any screen opens, so screens start signed in.
        SecurityToken.parseToken(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /** The main screen with its Notifications tab chosen; the tab's fragment once its view is there. */
    fun openNotificationsTab(): NotificationCenterFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }.get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // The tab's menu item may appear only after setup, so it is waited for before being
        // chosen.
        waitUntil { navigation.menu.findItem(R.id.notification_center) != null }
        navigation.selectedItemId = R.id.notification_center
        var fragment: NotificationCenterFragment? = null
        waitUntil {
            // Counted only once its view exists, because callers use requireView().
            fragment = activity.supportFragmentManager.fragments.filterIsInstance<NotificationCenterFragment>().firstOrNull { it.view != null }
            fragment != null
        }
        return fragment!!
    }

    /** Closes the screens opened here (their observers of the app's shared state go with them) and stops the server. */
    override fun close() {
        // Outstanding card work is finished first, while the screens and server are still up.
        finishCardWork()
        screens.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    companion object {
        const val USER = "anna@example.com"

        /** Runs a suspending call on the main thread, keeping the main looper running until it is done. */
        fun <T> await(block: suspend () -> T): T {
            // Wrapped in Result so an exception in the block is rethrown to the caller, and a
            // block that returns null still counts as done.
            var result: Result<T>? = null
            // The Main dispatcher runs on the main looper, which only moves while waitUntil idles
            // it.
            GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) { result = runCatching { block() } }
            waitUntil { result != null }
            return result!!.getOrThrow()
        }
    }
}
