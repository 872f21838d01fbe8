/*
 * Tests one conversation screen under Robolectric. Each test opens a ChatBackend, loads the chat
 * list, starts ConversationActivity with a channel id and waits for the messages to show. The
 * helpers read the activity's view model, collect texts from the message list or from every shown
 * view, and read the channel's messages as the backend stores them. Each test can therefore
 * compare three things: what is on screen, what the view model holds and what the server kept.
 * Sending goes through the input field and the send button, as a user would do it.
 */
package com.prilavik.one.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.chat.ChatBackend.Companion.settle
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.chat.view.ui.ConversationFragment
import com.prilavik.one.chat.viewmodel.ConversationViewModel
import com.squareup.picasso.Picasso
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * One conversation: its messages are shown; a text or a picture sent is shown at once, stored by the
 * server and confirmed through the Twilio channel; another member's message arrives live; an empty
 * message is refused.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PrilavikOne::class)
class ConversationTest {
    /**
     * Closed in stop() after each test. It is null when a test fails before creating one.
     */
    private var backend: ChatBackend? = null

    @After
    fun stop() {
        backend?.close()
    }

    private fun open(channelId: Long): ConversationActivity {
        // The chat list is loaded first, ahead of the activity that reads the channel id from its
        // intent.
        backend!!.loadChatList()
        val intent = Intent().putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)
        return Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
    }

    /**
     * ViewModelProvider(this) returns the activity-scoped instance on every call, which is the
     * same one the screen uses.
     */
    private fun ConversationActivity.viewModel() = ViewModelProvider(this).get(ConversationViewModel::class.java)

    /** The message texts the list shows. */
    private fun ConversationActivity.shownTexts(): List<String> {
        val list = findViewById<RecyclerView>(R.id.chat_message_list)
        // Rows without a message_text view drop out through mapNotNull. Only laid-out children are
        // read.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.message_text)?.text?.toString() }
    }

    /** The texts of all shown text views. */
    private fun ConversationActivity.texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: android.view.View) {
            // isShown requires the view and all its ancestors to be visible, so hidden headers and
            // empty states never match.
            if (view is TextView && view.isShown) out.add(view.text.toString())
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(window.decorView)
        return out
    }

    /**
     * Returns the Messages array of the conversation as the backend reports it, one JSONObject per
     * message in server order. The last entry is the newest stored message.
     */
    private fun serverMessages(channelId: Long) = backend!!.conversation(channelId).getJSONArray("Messages").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun ConversationActivity.send(text: String) {
        findViewById<EditText>(R.id.message_input).setText(text)
        // The click waits until the view model's messageText equals the typed text, so the send
        // acts on what was typed and not on an older value.
        settle(1.0) { viewModel().messageText.value == text }
        findViewById<android.view.View>(R.id.send_message).performClick()
    }

    @Test
    fun showsMessagesAndSendsText() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = open(1)
        // The test waits for the last seeded text before it checks all three.
        settle { activity.shownTexts().contains("I'll book the loading bay.") }
        assertTrue(activity.shownTexts().containsAll(listOf(
            "Morning Ben, did the supplier confirm the delivery date?", "Yes, Thursday before noon.", "I'll book the loading bay.")))
        settle { activity.texts().contains("Ben Okafor") }
        assertTrue("the header names the other member", activity.texts().contains("Ben Okafor"))

        activity.send("Thanks, see you Thursday.")
        val vm = activity.viewModel()
        // This check runs straight after the click, without settling, so the message must already
        // be in the view model before any server answer.
        assertTrue("shown at once", vm.messagesLiveData.value!!.any { it.message == "Thanks, see you Thursday." })
        settle { serverMessages(1).any { it.getString("Message") == "Thanks, see you Thursday." } }
        val stored = serverMessages(1).last()
        assertEquals("Thanks, see you Thursday.", stored.getString("Message"))
        assertEquals(1001L, stored.getLong("ActorId"))
        // The Twilio channel announces the stored message, whose copy replaces the one shown at once.
        settle { vm.messagesLiveData.value!!.any { it.id == stored.getLong("Id") } }
        // Exactly one copy must remain, and it must carry the server's id. The local copy is
        // replaced, not kept beside the stored one.
        val mine = vm.messagesLiveData.value!!.filter { it.message == "Thanks, see you Thursday." }
        assertEquals(1, mine.size)
        assertEquals(stored.getLong("Id"), mine.single().id)
        settle { activity.shownTexts().contains("Thanks, see you Thursday.") }
        assertTrue(activity.shownTexts().contains("Thanks, see you Thursday."))
        // The input is cleared after a successful send.
        assertEquals("", activity.findViewById<EditText>(R.id.message_input).text.toString())

        // Showing the conversation marks it read (through the Twilio channel) and keeps the user in it.
        settle { (backend!!.get("api/v2/chat/User/Channels/1") as JSONObject).getInt("UnreadMessages") == 0 }
        assertEquals(0, (backend!!.get("api/v2/chat/User/Channels/1") as JSONObject).getInt("UnreadMessages"))
    }

    @Test
    fun anotherMembersMessageArrivesLive() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = open(1)
        settle { activity.shownTexts().contains("I'll book the loading bay.") }

        // Posted on the server as member 1002, not through the screen, so the message can reach
        // the list only live.
        backend!!.server.postChatMessage(1, 1002, "The truck is early, 9:30.")
        settle { activity.shownTexts().contains("The truck is early, 9:30.") }
        assertTrue(activity.shownTexts().contains("The truck is early, 9:30."))
        // The newest view-model entry must carry the poster's actor id.
        assertEquals(1002L, activity.viewModel().messagesLiveData.value!!.last().actorId)
    }

    @Test
    fun sendsPicture() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = open(2)
        settle { activity.shownTexts().contains("See you there.") }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.chat_fragment_container) as ConversationFragment
        // A 40×30 bitmap filled with blue goes straight to onImageReady, so no picker is involved.
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        fragment.onImageReady(picture)
        // Send is clicked only after the view model has taken the picture.
        settle { activity.viewModel().hasPicture.value == true }

        activity.findViewById<android.view.View>(R.id.send_message).performClick()
        // Waits until the newest stored message has exactly one attachment. Its FileId and
        // FileName then build the Original image path fetched below.
        settle { serverMessages(2).last().getJSONArray("Attachments").length() == 1 }
        val attachment = serverMessages(2).last().getJSONArray("Attachments").getJSONObject(0)
        val image = backend!!.call("GET", "api/v2/chat/image/2/${attachment.getString("FileId")}/Original/${attachment.getString("FileName")}",
            null, backend!!.token)
        assertTrue("the server keeps the JPEG", image.isNotEmpty())
        // hasPicture is cleared once the picture has been sent.
        assertFalse(activity.viewModel().hasPicture.value == true)

        // A row still loading the picture, shown again with a text message, keeps no picture.
        settle { activity.viewModel().messagesLiveData.value!!.last().id == serverMessages(2).last().getLong("Id") }
        // Dropping the Large image from Picasso's memory cache makes the next bind load it again,
        // so the load is still pending when the row is rebound.
        Picasso.get().invalidate("${PrilavikOne.serverBaseUrl}/api/v2/chat/image/2/${attachment.getString("FileId")}/Large/${attachment.getString("FileName")}")
        val list = activity.findViewById<RecyclerView>(R.id.chat_message_list)
        val adapter = list.adapter!!
        val pictureRow = adapter.itemCount - 1
        // The nearest earlier row with the same view type as the picture row serves as the text
        // row, so one holder can be bound to both rows.
        val textRow = (0 until pictureRow).last { adapter.getItemViewType(it) == adapter.getItemViewType(pictureRow) }
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(pictureRow))
        // The picture row's bind starts an image load, and the text row is bound into the same
        // holder at once. The assertion then expects no bitmap there, so the late load must not
        // land in the reused row.
        adapter.bindViewHolder(holder, pictureRow)
        adapter.bindViewHolder(holder, textRow)
        // A condition that is never true lets the whole two seconds pass, which gives a late load
        // time to arrive before the check.
        settle(2.0) { false }
        assertNull((holder.itemView.findViewById<ImageView>(R.id.chat_image).drawable as? BitmapDrawable)?.bitmap)
    }

    @Test
    fun refusesAnEmptyMessage() {
        backend = ChatBackend("anna@example.com", "anna-pass")
        val activity = open(1)
        settle { activity.shownTexts().isNotEmpty() }
        val before = serverMessages(1).size

        // Sending empty text shows the warning toast checked next.
        activity.send("")
        assertEquals(activity.getString(R.string.chat_empty_message_warning), ShadowToast.getTextOfLatestToast())
        // The full second passes before the count check, so a send that had gone out would already
        // be stored.
        settle(1.0) { false }
        assertEquals(before, serverMessages(1).size)
    }
}
