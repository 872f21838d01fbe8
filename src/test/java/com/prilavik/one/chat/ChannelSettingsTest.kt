/*
 * Drives the conversation settings screen against an in-process server through ChatBackend. Each
 * test signs a user in, opens conversation 2 through ConversationActivity's menu, acts on the
 * screen's views and then reads the server's state back over HTTP to check the outcome. Every wait
 * goes through settle, which pumps the main looper until a condition holds or its time runs out.
 * That is why each assertion after a settle repeats the condition: it fails visibly when the wait
 * timed out. Each test sets the backend field, and stop closes it afterwards.
 */
package com.prilavik.one.chat

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.chat.ChatBackend.Companion.settle
import com.prilavik.one.chat.view.ui.ChannelSettingsFragment
import com.prilavik.one.chat.view.ui.ConversationActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * A conversation's settings, opened from its menu: mute and unmute, the participants, adding a
 * member, reporting abuse and leaving.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PrilavikOne::class)
class ChannelSettingsTest {
    /**
     * Null until a test creates it, so stop only closes a backend that a test actually made.
     */
    private var backend: ChatBackend? = null

    @After
    fun stop() {
        backend?.close()
    }

    /**
     * Flattens the view tree depth first, with the root before its children, so lookups can search
     * every descendant. A view that is not a ViewGroup gives a list of itself alone.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Searches from the window's decor view for the first shown TextView whose whole text equals
     * text. Throws NoSuchElementException when none matches, which reportsAbuseAndLeaves turns
     * into a false result through runCatching.
     */
    private fun ConversationActivity.withText(text: String): View =
        views(window.decorView).first { it is TextView && it.text.toString() == text && it.isShown }

    /** Opens conversation channelId and, through the conversation's menu, its settings. */
    private fun openSettings(channelId: Long): ConversationActivity {
        // Runs before the activity is built, so the conversation opens with the chat list and its
        // channels already loaded.
        backend!!.loadChatList()
        // The same extra key that CreateConversationTest reads back from the intent it sees
        // started.
        val intent = Intent().putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        val activity = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
        val messages = activity.findViewById<RecyclerView>(R.id.chat_message_list)
        // Waits for the first message row, so the input row and its menu are laid out before the
        // click.
        settle { messages.childCount > 0 }
        // The menu is the first image of the input row below the message list (slot 8 of its binding).
        (activity.findViewById<View>(R.id.message_input).parent as ViewGroup).getChildAt(0).performClick()
        // Settings count as open once the fragment container holds ChannelSettingsFragment, and
        // every test builds on that.
        settle { activity.supportFragmentManager.findFragmentById(R.id.chat_fragment_container) is ChannelSettingsFragment }
        return activity
    }

    /**
     * Reads one channel from the signed-in user's channel endpoint. The cast throws
     * ClassCastException if the server answers with an array.
     */
    private fun channel(id: Long) = backend!!.get("api/v2/chat/User/Channels/$id") as JSONObject

    /** Confirms the dialog the screen shows. */
    private fun confirm() {
        // The dialog appears only after the click is handled on the main looper, so this waits
        // until the latest dialog shows. The cast then assumes it is an AlertDialog.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun mutesAndUnmutesAndListsParticipants() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = openSettings(2)
        val members = activity.findViewById<RecyclerView>(R.id.channel_settings_members)
        // Waiting for exactly three rows keeps the count assertion from racing the list's first
        // layout.
        settle { members.childCount == 3 }
        assertEquals(3, members.childCount)
        assertEquals(activity.getString(R.string.chat_conversation_number_participants, 3),
            activity.findViewById<TextView>(R.id.channel_settings_num_participants_text).text.toString())

        // The first click mutes: the server's Notify flag goes false and the title changes to the
        // unmute label.
        activity.findViewById<View>(R.id.channel_settings_mute_toggle).performClick()
        settle { !channel(2).getBoolean("Notify") }
        assertFalse(channel(2).getBoolean("Notify"))
        // The title is waited for separately from the server flag, because the screen updates it
        // on its own schedule.
        settle { activity.findViewById<TextView>(R.id.channel_settings_mute_title).text == activity.getString(R.string.chat_unmute_conversation) }
        assertEquals(activity.getString(R.string.chat_unmute_conversation), activity.findViewById<TextView>(R.id.channel_settings_mute_title).text)

        // A second click on the same toggle reverses the first, bringing Notify back to true.
        activity.findViewById<View>(R.id.channel_settings_mute_toggle).performClick()
        settle { channel(2).getBoolean("Notify") }
        assertTrue(channel(2).getBoolean("Notify"))
    }

    @Test
    fun addsAMember() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = openSettings(2)
        (activity.findViewById<View>(R.id.channel_settings_add_title).parent as View).performClick()
        // The search field exists only once the picker has opened from the settings screen.
        settle { activity.findViewById<EditText>(R.id.search_text) != null }

        activity.findViewById<EditText>(R.id.search_text).setText("David")
        val results = activity.findViewById<RecyclerView>(R.id.chat_actor_search_result)
        // Waits until any result row, searched recursively, shows the searched name.
        settle { (0 until results.childCount).any { views(results.getChildAt(it)).any { v -> v is TextView && v.text == "David Chen" } } }
        // CheckBox is excluded because it is itself a TextView and could otherwise match.
        val row = (0 until results.childCount).map { results.getChildAt(it) }
            .first { views(it).any { v -> v is TextView && v !is CheckBox && v.text == "David Chen" } }
        row.findViewById<CheckBox>(R.id.actor_check).performClick()
        // done never holds, so settle runs the looper for the full second and lets the pick's work
        // finish before next is pressed.
        settle(1.0) { false }
        activity.findViewById<View>(R.id.next_button).performClick()

        // The count comes from the channel endpoint, while the member ids come from the
        // conversation's Messages endpoint.
        settle { channel(2).getInt("MemberCount") == 4 }
        assertEquals(4, channel(2).getInt("MemberCount"))
        val members = backend!!.conversation(2).getJSONArray("Members")
        // The added colleague must appear in Members with id 1004.
        assertTrue((0 until members.length()).any { members.getJSONObject(it).getLong("Id") == 1004L })
    }

    @Test
    fun reportsAbuseAndLeaves() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = openSettings(2)
        // Waits until the Report abuse label is shown. withText throws until then, and runCatching
        // turns the throw into false.
        settle { runCatching { activity.withText("Report abuse") }.isSuccess }

        activity.withText("Report abuse").performClick()
        confirm()
        // A fixed two-second wait lets the report's request finish, since the test has no
        // condition to wait on.
        settle(2.0) { false }

        activity.withText("Leave conversation").performClick()
        confirm()
        settle { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // After leaving, the server's list must hold no channel with id 2.
        val mine = backend!!.get("api/v2/chat/User/Channels") as JSONArray
        assertTrue((0 until mine.length()).none { mine.getJSONObject(it).getLong("Id") == 2L })
    }
}
