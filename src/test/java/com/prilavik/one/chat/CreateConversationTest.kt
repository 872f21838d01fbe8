/*
 * Drives the conversation creation screen against an in-process server. Searches are typed into
 * the search field and results are read from the rows of the result list. Colleagues are picked by
 * their row's CheckBox, and the next button either opens the new conversation or moves to a
 * group-name step. Each test then reads the user's channel list from the server to confirm what
 * was created. Fixed waits follow typing and picking because those steps offer no condition to
 * wait on.
 */
package com.prilavik.one.chat

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.chat.ChatBackend.Companion.settle
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.chat.view.ui.CreateConversationActivity
import org.json.JSONArray
import org.json.JSONObject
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
 * The create screen: a search (of at least three letters) finds colleagues; one picked starts a 1:1
 * conversation, several a group named on the next screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PrilavikOne::class)
class CreateConversationTest {
    /**
     * Set by each test and closed after it, so no chat state carries over to the next test.
     */
    private var backend: ChatBackend? = null

    @After
    fun stop() {
        backend?.close()
    }

    /**
     * setup() takes the activity through create, start and resume before its views are used.
     */
    private fun open(): CreateConversationActivity =
        Robolectric.buildActivity(CreateConversationActivity::class.java).setup().get()

    private fun CreateConversationActivity.results(): RecyclerView = findViewById(R.id.chat_actor_search_result)

    /** The names the search result list shows. */
    private fun CreateConversationActivity.found(): List<String> {
        val list = results()
        // From each row, takes the first direct child TextView that isn't a CheckBox, which is the
        // shown name. The cast assumes every row is a ViewGroup, and first throws on a row with no
        // such text.
        return (0 until list.childCount).map {
            (list.getChildAt(it) as android.view.ViewGroup).let { row ->
                (0 until row.childCount).map { i -> row.getChildAt(i) }.filterIsInstance<TextView>()
                    .first { v -> v !is CheckBox }.text.toString()
            }
        }
    }

    private fun CreateConversationActivity.search(text: String) {
        findViewById<EditText>(R.id.search_text).setText(text)
        // done never holds, so this always waits the full three seconds before the results are
        // read.
        settle(3.0) { false }
    }

    private fun CreateConversationActivity.pick(name: String) {
        val list = results()
        // Compares name only against each row's direct children, unlike the recursive search in
        // ChannelSettingsTest.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
            (row as android.view.ViewGroup).let { (0 until it.childCount).any { i -> (it.getChildAt(i) as? TextView)?.text == name } }
        }
        row.findViewById<CheckBox>(R.id.actor_check).performClick()
        // A fixed second lets the pick register before the next step.
        settle(1.0) { false }
    }

    /**
     * The signed-in user's channels, read from the server as a list of objects.
     */
    private fun channels(): List<JSONObject> = (backend!!.get("api/v2/chat/User/Channels") as JSONArray).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test
    fun startsAOneToOneConversation() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = open()

        activity.search("Ca")
        // Two letters must give an empty result list, which the assertion's message ties to the
        // three-letter minimum.
        assertEquals("no search below three letters", emptyList<String>(), activity.found())
        activity.search("Carl")
        settle { activity.found() == listOf("Carla Diaz") }
        assertEquals(listOf("Carla Diaz"), activity.found())
        activity.pick("Carla Diaz")

        // With one colleague picked, next starts ConversationActivity directly.
        activity.findViewById<View>(R.id.next_button).performClick()
        var started: Intent? = null
        settle {
            // nextStartedActivity takes one started intent at a time and gives null when none are
            // left, which ends the sequence. Any other intents started alongside are skipped.
            started = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == ConversationActivity::class.java.name }
            started != null
        }
        // Defaults to -1 if the extra is missing, in which case single below finds no channel and
        // throws.
        val id = started!!.getLongExtra("com.prilavik.one.EXTRA_CHANNEL_ID", -1)
        val created = channels().single { it.getLong("Id") == id }
        assertEquals("Carla Diaz", created.getString("Title"))
        // Two members: the signed-in user and the one colleague picked.
        assertEquals(2, created.getInt("MemberCount"))
        // The create screen finishes once it has started the conversation.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startsANamedGroup() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = open()
        // Two separate searches, each followed by a pick; the first pick must still count after
        // the results change.
        activity.search("Ben")
        settle { activity.found() == listOf("Ben Okafor") }
        activity.pick("Ben Okafor")
        activity.search("David")
        settle { activity.found() == listOf("David Chen") }
        activity.pick("David Chen")

        // With more than one colleague picked, next opens the group-name step instead of a
        // conversation.
        activity.findViewById<View>(R.id.next_button).performClick()
        settle { activity.findViewById<EditText>(R.id.group_name) != null }
        activity.findViewById<EditText>(R.id.group_name).setText("Loading bay")
        activity.findViewById<View>(R.id.next_button).performClick()
        settle { activity.isFinishing }

        val group = channels().single { it.getString("Title") == "Loading bay" }
        // Three members: the signed-in user and both picked colleagues.
        assertEquals(3, group.getInt("MemberCount"))
        assertTrue(activity.isFinishing)
    }
}
