package com.prilavik.one.profile

import android.os.Looper
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.auth.dataaccess.refreshStartupData
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.main.CardsTestSupport.Companion.finishCardWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The company-server stand-in, started in-process on a free port, with the app signed in to it as one
 * of its users (the token handed over as the sign-in page would, then the app's own startup sync).
 */
class SignedInBackend(user: String, password: String, val userId: Long) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, so the app is pointed at server.baseUrl() rather
     * than at a fixed port.
     */
    val server: BackendServer = BackendServer.start(0)
    private var token: String? = null

    init {
        PrilavikOne.serverBaseUrl = server.baseUrl()
        val body = "username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val tokenJson = call("POST", "account/signin/token", body, "application/x-www-form-urlencoded")
        // The token is set only after the sign-in call, so that request goes out without an
        // Authorization header.
        token = JSONObject(tokenJson).getString("securityToken")
        SecurityToken.parseToken(tokenJson)
        var started = false
        // This runs on the main looper, which Robolectric advances only when settle idles it.
        // started is therefore set and read on the same thread.
        GlobalScope.launch(Dispatchers.Main) { started = refreshStartupData() }
        // Waits for the startup sync and for the app to hold this user's id. After ten seconds
        // settle returns anyway, so a failed sign-in shows up in later assertions, not here.
        settle { started && UserData.oneUserId == userId }
    }

    /** What the server answers to the signed-in user's request (path below the base URL). */
    fun get(path: String): JSONObject = JSONObject(call("GET", path, null, null))

    private fun call(method: String, path: String, body: String?, type: String?): String {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws for a status of 400 or more, so a refused sign-in or request
        // fails with an IOException.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    override fun close() {
        finishCardWork()
        server.stop()
    }

    companion object {
        /** Runs the main looper (and lets the app's background requests finish) until done() holds. */
        fun settle(seconds: Double = 10.0, done: () -> Boolean) {
            val until = System.currentTimeMillis() + (seconds * 1000).toLong()
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                // done() is checked after each idle, so even a condition that already holds runs
                // the looper once. Running out of time returns without failing.
                if (done() || System.currentTimeMillis() > until) return
                Thread.sleep(50)
            }
        }
    }
}
