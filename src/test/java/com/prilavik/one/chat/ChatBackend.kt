package com.prilavik.one.chat

import android.os.Looper
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.dataaccess.TwilioChatService
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The company-server stand-in, started in-process on a free port, with the app signed in to it as one
 * of its users: the token handed over as the sign-in page would, the startup settings and the user as
 * app/startup gives them.
 */
class ChatBackend(user: String, password: String) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; baseUrl() gives the one chosen.
     */
    val server: BackendServer = BackendServer.start(0)
    /** The signed-in user's bearer token. */
    val token: String

    init {
        // The app must point at this server before any request is made, the token request
        // included.
        PrilavikOne.serverBaseUrl = server.baseUrl()
        val tokenJson = call("POST", "account/signin/token", "username=$user&password=$password", null)
        // The same token JSON goes to the app's SecurityToken and, as securityToken, to this
        // class's own calls.
        SecurityToken.parseToken(tokenJson)
        token = JSONObject(tokenJson).getString("securityToken")
        val startup = JSONObject(call("GET", "api/v2/app/startup", null, token))
        TenantSettings.applyStartupData(startup)
        UserData.loadFromJson(startup.getJSONObject("UserInfo"))
        // Lets work posted while the settings and user were applied run once.
        settle { true }
    }

    /**
     * Loads the chat list and its Twilio channels, as the Chat tab does before a conversation is opened
     * from it (the Twilio channels carry the conversation's live events).
     */
    fun loadChatList() {
        PrilavikChatService.registerUpdateListener()
        // Waits until every conversation in the list has its channel and the list isn't empty. Two
        // nulls compare equal, so the emptiness check is needed.
        settle { TwilioChatService.channels.value?.size == PrilavikChatService.channelsLiveData.value?.size && TwilioChatService.channels.value?.isNotEmpty() == true }
    }

    /** Signs another user in (not the app's user) and gives that user's bearer token. */
    fun signIn(user: String, password: String): String =
        JSONObject(call("POST", "account/signin/token", "username=$user&password=$password", null)).getString("securityToken")

    /** What the server answers to a GET of the signed-in user (or of bearer), as an object or array. */
    fun get(path: String, bearer: String = token): Any =
        call("GET", path, null, bearer).let { if (it.trim().startsWith("[")) JSONArray(it) else JSONObject(it) }

    /** The conversation as the signed-in user sees it in chat/Channels/{id}/Messages. */
    fun conversation(channelId: Long): JSONObject = get("api/v2/chat/Channels/$channelId/Messages") as JSONObject

    /**
     * A 4xx or 5xx answer makes inputStream throw an IOException, so a failed request fails the
     * test and no error body is returned.
     */
    fun call(method: String, path: String, body: String?, bearer: String?): String {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The body is written as UTF-8, the default of toByteArray().
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** Ends the app's chat (list, Twilio client) so that the next test starts afresh, then the server. */
    override fun close() {
        // The server is stopped last, after the chat has been reset and its channels cleared,
        // waiting two seconds at most.
        PrilavikChatService.reset()
        settle(2.0) { TwilioChatService.channels.value == null }
        server.stop()
    }

    companion object {
        /**
         * Runs the main looper, its clock kept with the real one (so delayed work comes due), and lets
         * the app's background requests finish, until done() holds.
         */
        fun settle(seconds: Double = 10.0, done: () -> Boolean) {
            // The deadline is on the wall clock. done() is checked after each idle pass, so there
            // is always at least one pass.
            val until = System.currentTimeMillis() + (seconds * 1000).toLong()
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // A timeout returns without failing, which is why callers assert again after
                // settle.
                if (done() || System.currentTimeMillis() > until) return
                // Real time passes along with the 50 ms looper step, so background requests can
                // finish and delayed work comes due.
                Thread.sleep(50)
            }
        }
    }
}
