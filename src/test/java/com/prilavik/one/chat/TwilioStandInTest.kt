package com.prilavik.one.chat

import android.os.Looper
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.chat.viewmodel.ResultCallbackListener
import com.prilavik.one.chat.ChatBackend.Companion.settle
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ChatClient
import com.twilio.chat.Member
import com.twilio.chat.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Twilio Chat stand-in against the backend stand-in in the role of Twilio's cloud: a client made
 * from the chat token reads a channel and is told, on the main thread, of the messages, typing and read
 * positions of the channel's members.
 */
@RunWith(RobolectricTestRunner::class)
class TwilioStandInTest {
    private val server = BackendServer.start(0)
    private val clients = mutableListOf<ChatClient>()

    @After
    fun stop() {
        clients.forEach { it.dispose() }
        server.stop()
    }

    /** GET of the company API as the given bearer. */
    private fun get(path: String, bearer: String): JSONObject {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /** Signs the user in (as the sign-in page would) and gives the user's bearer token. */
    private fun signIn(user: String, password: String): String {
        val connection = URL(server.baseUrl() + "account/signin/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write("username=$user&password=$password".toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("securityToken")
    }

    /** Events of one channel as the listener saw them, each with whether it came on the main thread. */
    private class Recorder : ChannelListener {
        val seen = mutableListOf<String>()
        val onMain = mutableListOf<Boolean>()
        val messages = mutableListOf<Message>()

        private fun record(event: String) {
            seen.add(event)
            onMain.add(Looper.myLooper() == Looper.getMainLooper())
        }

        override fun onMessageAdded(message: Message) {
            messages.add(message)
            record("added ${message.attributes.optLong("MessageId")}")
        }

        override fun onMessageUpdated(message: Message, reason: Message.UpdateReason) = record("updated")
        override fun onMessageDeleted(message: Message?) = record("deleted")
        override fun onMemberAdded(member: Member?) = record("member added ${member?.identity}")
        override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason) =
            record("member ${member?.identity} read ${member?.lastConsumedMessageIndex}")
        override fun onMemberDeleted(member: Member?) = record("member deleted ${member?.identity}")
        override fun onTypingStarted(channel: Channel?, member: Member?) = record("typing ${member?.identity}")
        override fun onTypingEnded(channel: Channel?, member: Member?) = record("typing ended ${member?.identity}")
        override fun onSynchronizationChanged(channel: Channel) = record("sync")
    }

    private fun connect(bearer: String): ChatClient {
        val token = get("api/v2/chat/token/1", bearer).getString("token")
        var created: ChatClient? = null
        ChatClient.create(RuntimeEnvironment.getApplication(), token,
            ChatClient.Properties.Builder().setRegion("us1").createProperties(),
            ResultCallbackListener<ChatClient> { created = it })
        settle { created != null }
        return created!!.also { clients.add(it) }
    }

    private fun channel(client: ChatClient, sid: String): Channel {
        var channel: Channel? = null
        client.channels.getChannel(sid, ResultCallbackListener<Channel> { channel = it })
        settle { channel != null }
        return channel!!
    }

    @Test
    fun messagesTypingAndReadPositionsArriveOnTheMainThread() {
        val anna = signIn("anna@example.com", "anna-pass")
        val ben = signIn("ben@example.com", "ben-pass")
        val sid = get("api/v2/chat/User/Channels/1", anna).getString("Key")
        val annasChannel = channel(connect(anna), sid)
        val bensChannel = channel(connect(ben), sid)
        assertEquals(1L, annasChannel.attributes.optLong("ChannelId"))
        val recorder = Recorder()
        annasChannel.addListener(recorder)

        server.postChatMessage(1, 1002, "Loading bay is booked.")
        settle { recorder.messages.isNotEmpty() }
        val message = recorder.messages.single()
        assertEquals(1L, message.attributes.optLong("ChannelId"))
        assertTrue(message.attributes.optLong("MessageId") > 0)
        assertTrue(message.attributes.optString("ClientPostId").isNotEmpty())
        assertEquals(sid, message.channelSid)

        var read: Long? = null
        bensChannel.messages!!.setLastConsumedMessageIndexWithResult(3, ResultCallbackListener<Long> { read = it })
        settle { read != null && "member 1002 read 3" in recorder.seen }
        assertEquals(3L, read)

        bensChannel.typing()
        settle { "typing 1002" in recorder.seen }
        settle(15.0) { "typing ended 1002" in recorder.seen }
        assertTrue(recorder.seen.toString(), "typing ended 1002" in recorder.seen)
        annasChannel.typing()
        settle(1.0) { false }
        assertTrue("own typing is not echoed", recorder.seen.none { it.startsWith("typing 1001") })

        assertTrue("every event on the main thread", recorder.onMain.all { it })
    }

    @Test
    fun anUnknownChannelIsAnError() {
        val client = connect(signIn("ben@example.com", "ben-pass"))
        var status: Int? = null
        client.channels.getChannel("CH0000000000000000000000000000ffff",
            ResultCallbackListener<Channel>({ status = it.status }) {})
        settle { status != null }
        assertEquals(404, status)
    }
}
