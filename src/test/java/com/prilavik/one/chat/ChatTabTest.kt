/*
 * Tests the chat list fragment and the chat service start-up under Robolectric, with a ChatBackend
 * opened for each test. The first test hosts ChannelListFragment in a bare FragmentActivity and
 * waits for three rows. It reads each row's title and footer, then taps a row and checks the
 * intent that starts the conversation. The second test points the server base URL at a stopped
 * server and checks that initialize still calls its callback. Each test keeps its backend in a
 * field so that the @After step closes it.
 */
package com.prilavik.one.chat

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.chat.ChatBackend.Companion.settle
import com.prilavik.one.backend.BackendServer
import com.prilavik.one.chat.dataaccess.ActionCallback
import com.prilavik.one.chat.dataaccess.ChatState
import com.prilavik.one.chat.dataaccess.TwilioChatService
import com.prilavik.one.chat.view.ui.ChannelListFragment
import com.prilavik.one.chat.view.ui.ConversationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Chat tab: the signed-in user's conversations, newest activity first, with their unread counts;
 * a tap opens the conversation.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PrilavikOne::class)
class ChatTabTest {
    /**
     * Nullable so that stop() can run after a test that failed before it opened a backend.
     */
    private var backend: ChatBackend? = null

    @After
    fun stop() {
        backend?.close()
    }

    /**
     * Reads the title and footer text of every laid-out row, in list order. Only bound children
     * are counted, so the result is meaningful only after settle has waited for the row count.
     */
    private fun RecyclerView.rows(): List<Pair<String, String>> = (0 until childCount).map {
        val row = getChildAt(it)
        row.findViewById<TextView>(R.id.channel_title).text.toString() to row.findViewById<TextView>(R.id.footer).text.toString()
    }

    @Test
    fun listsConversationsWithUnreadCounts() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before setup() runs onCreate, so the fragment's views inflate under it.
        controller.get().setTheme(R.style.AppTheme)
        controller.setup()
        val activity = controller.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ChannelListFragment()).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.chat_channel_list)
        settle { list.childCount == 3 }

        val rows = list.rows()
        assertEquals(listOf("Project Kestrel", "Ben Okafor", "Site Announcements"), rows.map { it.first })
        // The footers of the second and third rows show their unread counts, two and one.
        assertEquals("2", rows[1].second)
        assertEquals("1", rows[2].second)
        assertEquals(3, ChatState.count.value)

        // Tapping the second row must start ConversationActivity with channel id 1. The -1 default
        // makes a missing extra fail the check.
        list.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, started.component?.className)
        assertEquals(1L, started.getLongExtra("com.prilavik.one.EXTRA_CHANNEL_ID", -1))
    }

    @Test
    fun theChatServiceAnswersWhenItsTokenCannotBeHad() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        // The server is gone when the chat asks for its Twilio token.
        val gone = BackendServer.start(0).also { it.stop() }
        // Only the base URL is switched to the stopped server, so the token request finds nothing
        // there.
        PrilavikOne.serverBaseUrl = gone.baseUrl()
        var answered = false
        TwilioChatService.initialize(object : ActionCallback {
            override fun run() {
                answered = true
            }
        })
        // settle returns once the callback has set the flag, and the assert fails the test if it
        // never did.
        settle { answered }
        assertTrue(answered)
    }
}
