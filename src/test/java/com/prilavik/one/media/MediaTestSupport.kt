package com.prilavik.one.media

import android.os.Looper
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.backend.BackendServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The company-server stand-in on a free port, with the app pointed at it and signed in as one of the
 * users of its data file (the token handed over as the sign-in page would).
 */
class MediaTestSupport : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, so runs never clash over a fixed one; baseUrl()
     * carries the chosen port.
     */
    val server: BackendServer = BackendServer.start(0)
    val token: String

    init {
        // Set before anything else, so every call the app makes from here on goes to this server.
        PrilavikOne.serverBaseUrl = server.baseUrl()
        // The headers are passed explicitly because the default reads [token], which has no value
        // until the next lines assign it.
        val json = String(request("POST", "account/signin/token", "username=anna@example.com&password=anna-pass".toByteArray(),
            mapOf("Content-Type" to "application/x-www-form-urlencoded")))
        // The raw token is kept for the Authorization header of [request]; the whole answer also
        // goes to SecurityToken as the sign-in page would hand it over.
        token = JSONObject(json).getString("securityToken")
        SecurityToken.parseToken(json)
        SecurityToken.recordNetworkAccess()
    }

    /** The address of a path on the stand-in. */
    fun url(path: String) = server.baseUrl() + path

    /** One request to the stand-in, by default as the signed-in user; the body of its answer. */
    fun request(
        method: String,
        path: String,
        body: ByteArray? = null,
        headers: Map<String, String> = mapOf("Authorization" to "Bearer $token")
    ): ByteArray {
        // A path starting with "http" is taken as a full address, so an address the server returns
        // can be fetched as it is.
        val connection = URL(if (path.startsWith("http")) path else url(path)).openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        // HttpURLConnection throws from inputStream on 4xx and 5xx answers; the body is on
        // errorStream then, which may be null, hence the empty array.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream?.use { it.readBytes() } ?: ByteArray(0)
    }

    /** A JSON answer of the stand-in's API to the signed-in user. */
    fun api(path: String): String = String(request("GET", "api/v2/$path"))

    override fun close() = server.stop()

    companion object {
        /**
         * Runs the main looper until the check holds. The clock moves on by [step] each round, so work
         * the players schedule for later (on their own threads, by Robolectric's clock) comes due.
         */
        fun waitUntil(seconds: Double = 20.0, step: Duration = Duration.ZERO, check: () -> Boolean) {
            // The deadline is wall-clock time, not Robolectric's clock, which idleFor moves on.
            val end = System.currentTimeMillis() + (seconds * 1000).toLong()
            while (!check()) {
                if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting.")
                // ZERO runs only what is due now; any other step also moves Robolectric's clock,
                // so delayed work comes due.
                if (step.isZero) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(step)
                // The sleep gives the players' own threads real time to progress between rounds.
                Thread.sleep(20)
            }
        }
    }
}
