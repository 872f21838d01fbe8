package com.prilavik.one.main

import android.os.Looper
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.main.dataaccess.CardRepository
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The company-server stand-in on a free port, with the app pointed at it and signed in as a user of
 * its data file, plus waits that keep the main looper running while the app's background work lands.
 */
class CardsTestSupport {
    /**
     * Port 0 lets the system pick a free port.
     */
    val server: BackendServer = BackendServer.start(0)
    private var token: String? = null

    init {
        // The app must point at this server before signing in, so the sign-in and the token's
        // later use reach it.
        PrilavikOne.serverBaseUrl = server.baseUrl()
        // Signs in as a user in the server's data file with a form-encoded body.
        val json = request("POST", "account/signin/token", "username=anna@example.com&password=anna-pass")
        token = JSONObject(json).getString("securityToken")
        // The token is kept both for this class's own requests and in the app's session.
        SecurityToken.parseToken(json)
    }

    fun stop() {
        // Card work holding the repository lock finishes before the server goes away.
        finishCardWork()
        server.stop()
    }

    /** One request to the stand-in as the signed-in user; the body of its answer. */
    fun request(method: String, path: String, body: String? = null): String {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Statuses of 400 or more are read from the error stream; no stream at all gives "".
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.readText() ?: ""
    }

    /** The stand-in's stored card. */
    fun card(id: Int) = JSONObject(request("GET", "api/v2/cards/card/$id/"))

    companion object {
        /** Runs the main looper until the check holds. */
        fun waitUntil(seconds: Double = 15.0, check: () -> Boolean) {
            val end = System.currentTimeMillis() + (seconds * 1000).toLong()
            while (!check()) {
                if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting.")
                // Runs the main looper's tasks, then sleeps 20 ms to give background threads time.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        /** Runs what the main looper has queued. */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Lets card work that holds CardRepository's lock finish before a test ends: what the main looper has not run
         * at a test's end is dropped, and a card load waiting there would keep the lock from the next test.
         */
        fun finishCardWork() {
            // Reads the private field "mutex" by reflection, so renaming that field breaks this
            // wait.
            val lock = CardRepository::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(CardRepository) as Mutex
            waitUntil { !lock.isLocked }
        }

        /** Runs a suspending call off the main thread while the main looper keeps running. */
        fun <T> await(block: suspend () -> T): T {
            var result: Result<T>? = null
            // GlobalScope runs the block off the main thread, so waitUntil can keep the main
            // looper going. runCatching carries any failure back, and getOrThrow rethrows it on
            // the test thread.
            GlobalScope.launch { result = runCatching { block() } }
            waitUntil { result != null }
            return result!!.getOrThrow()
        }
    }
}
