/*
 * Drives ComposeActivity's post button three ways and reads the server's social/posts list back to
 * see what arrived. Whitespace-only text shows a validation toast, keeps the screen open and
 * leaves the list empty. A question and a photo post each finish the activity with result code 3
 * and appear as the list's first entry. The photo case goes through the camera button's dialog and
 * a faked gallery result pointing at a real JPEG in the cache directory. NATIVE graphics mode
 * makes the bitmap and its JPEG encoding real pixel data.
 */
package com.prilavik.one.media

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.media.MediaTestSupport.Companion.waitUntil
import com.prilavik.one.social.view.ui.ComposeActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The post composer: text posts, questions and photo posts reach the server; an empty post is refused. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeActivityTest {
    /**
     * A new server per test; the empty-post test counts on the posts list holding nothing before
     * it starts.
     */
    private lateinit var backend: MediaTestSupport

    @Before
    fun setUp() {
        backend = MediaTestSupport()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Parsed on each call, so it reflects the server at the moment of the assertion.
     */
    private fun posts() = JSONArray(backend.api("social/posts"))

    @Test
    fun anEmptyPostIsNotSent() {
        val compose = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        // Three spaces rather than an empty string, so the check must reject blank text and not
        // only empty text.
        compose.findViewById<EditText>(R.id.message_text).setText("   ")
        compose.findViewById<View>(R.id.compose_post_button).performClick()
        // Waits for the toast in case the validation is posted rather than shown during the click.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(compose.getString(R.string.toast_post_validate), ShadowToast.getTextOfLatestToast())
        assertFalse(compose.isFinishing)
        // An empty list confirms that nothing was sent.
        assertEquals(0, posts().length())
    }

    @Test
    fun aQuestionReachesTheServerAndTheScreenReturnsPosted() {
        val compose = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        // Switches the post to a question, which arrives below as Type "question".
        compose.findViewById<View>(R.id.img_question).performClick()
        compose.findViewById<EditText>(R.id.message_text).setText("Who has the key to room 4?")
        compose.findViewById<View>(R.id.compose_post_button).performClick()
        waitUntil { compose.isFinishing }
        // The activity's result code, as set when it finishes.
        assertEquals(3, shadowOf(compose).resultCode)
        // Index 0 is the only post, since the list starts empty.
        val post = posts().getJSONObject(0)
        assertEquals("Who has the key to room 4?", post.getString("Message"))
        assertEquals("question", post.getString("Type"))
        // The author is the signed-in user's name held by the server; it is not part of the text
        // sent.
        assertEquals("Anna Berg", post.getString("Author"))
    }

    @Test
    fun aPhotoPostReachesTheServer() {
        val compose = Robolectric.buildActivity(ComposeActivity::class.java).setup().get()
        // A picture from the gallery: the camera button asks where from, the gallery answers with a file.
        val picture = File(compose.cacheDir, "gallery.jpg")
        // A 320x240 bitmap in one colour, encoded as JPEG at quality 90, gives a real, decodable
        // picture file.
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0, 94, 184)) }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.findViewById<View>(R.id.img_camera).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's queued work so the pick request has been started.
        shadowOf(Looper.getMainLooper()).idle()
        val pick = generateSequence { shadowOf(compose).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_PICK }
        // Delivers the gallery's answer to the activity as if returning from the picker, with a
        // file URI to the picture.
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The remove icon shows once the picture is attached to the draft.
        waitUntil { compose.findViewById<View>(R.id.remove_image_icon).visibility == View.VISIBLE }

        compose.findViewById<EditText>(R.id.message_text).setText("The new sign at the gate")
        compose.findViewById<View>(R.id.compose_post_button).performClick()
        waitUntil { compose.isFinishing }
        assertEquals(3, shadowOf(compose).resultCode)
        val post = posts().getJSONObject(0)
        assertEquals("The new sign at the gate", post.getString("Message"))
        // A post not switched to a question arrives as "status".
        assertEquals("status", post.getString("Type"))
        assertEquals("image/jpg", post.getString("ImageType"))
        // Only the pattern is checked, since the digits vary from run to run.
        assertTrue(post.getString("ImageName").matches(Regex("android_img_\\d+\\.jpg")))
        assertTrue(post.getLong("ImageSize") > 0)
    }
}
