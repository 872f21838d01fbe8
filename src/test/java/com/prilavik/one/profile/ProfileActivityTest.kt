/*
 * Robolectric tests that drive ProfileActivity against a SignedInBackend signed in as user 1001,
 * covering the user's own profile, editing it, another user's profile and a channel. Each test
 * calls signIn first, then open builds the activity from an intent carrying the profile id and
 * type. Loading and saving finish after the triggering call, so each test passes settle a
 * predicate on the views or on backend.get before it asserts. After each test, stop closes
 * whichever backend signIn recorded.
 */
package com.prilavik.one.profile

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.prilavik.one.R
import com.prilavik.one.image.request.CanRequestImages
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import com.prilavik.one.profile.SignedInBackend.Companion.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActivityTest {
    /**
     * Nullable so that stop has nothing to close for a test that never signed in.
     */
    private var backend: SignedInBackend? = null

    @After
    fun stop() {
        backend?.close()
    }

    /**
     * also stores the backend for stop; opening id 1001 is what the tests treat as the signed-in
     * user's own profile.
     */
    private fun signIn(): SignedInBackend = SignedInBackend("anna@example.com", "anna-pass", 1001).also { backend = it }

    private fun open(id: Long, type: ProfileType): ProfileActivity {
        val intent = Intent(Intent.ACTION_VIEW)
            .putExtra("com.prilavik.one.EXTRA_PROFILE_ID", id)
            .putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", type)
        // setup() moves the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun ProfileActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun ownProfileShowsNamePictureDescriptionAndCards() {
        signIn()
        val activity = open(1001, ProfileType.USER)
        // The profile arrives after setup, so the title is awaited before anything is asserted.
        settle { activity.text(R.id.profile_title) == "Anna Berg" }

        assertEquals("Anna Berg", activity.text(R.id.profile_title))
        // The subtitle joins job title and department with a bullet, e.g. "Communications Lead"
        // and "Communications".
        assertEquals("Communications Lead \u2022 Communications", activity.text(R.id.profile_subtitle))
        assertTrue(activity.text(R.id.description).contains("Company News"))
        assertNotNull(activity.findViewById<android.widget.ImageView>(R.id.profile).drawable)
        assertTrue(activity.shown(R.id.edit_button))
        assertTrue(activity.shown(R.id.settings))
        // The user's own profile hides the contact and subscribe actions that another user's or a
        // channel's profile shows.
        assertFalse(activity.shown(R.id.new_chat))
        assertFalse(activity.shown(R.id.send_mail))
        assertFalse(activity.shown(R.id.subscribe_button))

        val cards = activity.findViewById<RecyclerView>(R.id.card_stream)
        // The adapter may still be null while cards load, so a null count reads as 0.
        settle { (cards.adapter?.itemCount ?: 0) > 0 }
        assertTrue("the user's cards are listed", (cards.adapter?.itemCount ?: 0) > 0)
    }

    /** The edit screen's field whose label is the given one (the hidden profile fragment also has an R.id.settings). */
    private fun ProfileActivity.field(label: String): EditText {
        // The predicate can only return a Boolean, so the matching field is handed out through
        // this variable.
        var found: EditText? = null
        settle {
            // editFragment() is null until the edit transaction commits, and a null list gives an
            // empty range.
            val list = editFragment()?.view?.findViewById<RecyclerView>(R.id.settings)
            // Only children already laid out are scanned and matched by hint text; list!! is
            // reached only when the range is non-empty, which needs a non-null list.
            found = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }
                .filterIsInstance<TextInputLayout>().firstOrNull { it.hint?.toString() == label }?.editText
            found != null
        }
        return found!!
    }

    /**
     * Null once the edit screen has closed, which the tests use to tell that a save or discard has
     * finished.
     */
    private fun ProfileActivity.editFragment() =
        supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")

    @Test
    fun editSavesASettingAndAPictureAndAsksBeforeDroppingChanges() {
        val backend = signIn()
        val activity = open(1001, ProfileType.USER)
        settle { activity.text(R.id.profile_title) == "Anna Berg" }

        activity.findViewById<Button>(R.id.edit_button).performClick()
        activity.field("Job title").setText("Head of Communications")
        (activity.editFragment() as CanRequestImages).onImageReady(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
        // The predicate never holds, so this call ends only through its numeric argument and lets
        // pending work run.
        settle(2.0) { false }
        val department = activity.field("Department")
        // This header action starts the save.
        activity.findViewById<View>(R.id.header_context_action).performClick()
        // The server is held while the save starts, and an edit made meanwhile stays pending after it.
        synchronized(backend.server) {
            shadowOf(Looper.getMainLooper()).idle()
            department.setText("Press")
        }
        settle { activity.editFragment() == null }
        // Still true after the edit screen closed, because the Department change made during the
        // save is unsaved.
        assertEquals(true, ViewModelProvider(activity).get(ProfileViewModel::class.java).canSave.value)

        val saved = backend.get("api/users/profiles/1001")
        assertEquals("Head of Communications", saved.getString("Title"))
        // Only the presence of ImageUrl is checked, not its value.
        assertTrue(saved.has("ImageUrl"))
        // startsWith is used because the department part follows the title.
        settle { activity.text(R.id.profile_subtitle).startsWith("Head of Communications") }
        assertEquals("Head of Communications \u2022 Communications", activity.text(R.id.profile_subtitle))

        // Leaving with an unsaved change asks first; discarding keeps the stored value.
        activity.findViewById<Button>(R.id.edit_button).performClick()
        activity.field("Department").setText("Press")
        settle(1.0) { false }
        // Going back with the unsaved Department edit raises a dialog instead of closing at once.
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The negative button discards the change.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle { activity.editFragment() == null }
        // "Press" was never stored, neither from this discard nor from the edit made during the
        // earlier save.
        assertEquals("Communications", backend.get("api/users/profiles/1001").getString("Department"))
    }

    @Test
    fun anotherUsersProfileOffersChatMailAndCall() {
        signIn()
        // 1002 is not the signed-in user, so contact actions appear and editing does not.
        val activity = open(1002, ProfileType.USER)
        settle { activity.text(R.id.profile_title) == "Ben Okafor" }

        assertTrue(activity.shown(R.id.new_chat))
        assertTrue(activity.shown(R.id.send_mail))
        assertTrue(activity.shown(R.id.call_phone))
        assertFalse(activity.shown(R.id.edit_button))
        assertFalse(activity.shown(R.id.settings))

        // Registering a handler makes this dial intent resolvable; it must match the intent the
        // click builds.
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1 555 0102"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" }
        })
        activity.findViewById<View>(R.id.call_phone).performClick()
        // The shadow records started activities instead of launching them.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:+1 555 0102", started.dataString)
    }

    @Test
    fun channelProfileSubscribesAndUnsubscribes() {
        val backend = signIn()
        val activity = open(9, ProfileType.CHANNEL)
        settle { activity.text(R.id.profile_title) == "Social Club" }
        val button = activity.findViewById<Button>(R.id.subscribe_button)
        assertTrue(activity.shown(R.id.subscribe_button))
        assertEquals(activity.getString(R.string.channel_profile_subscribe), button.text.toString())

        button.performClick()
        // Waiting for both the re-enabled button and the stored flag makes the assertions run
        // after the request has finished.
        settle { button.isEnabled && backend.get("api/v2/channels/9").getBoolean("Subscribed") }
        assertEquals(activity.getString(R.string.channel_profile_unsubscribe), button.text.toString())
        assertTrue(backend.get("api/v2/channels/9").getBoolean("Subscribed"))

        // A second click reverses the subscription, and the button label returns to subscribe.
        button.performClick()
        settle { button.isEnabled && !backend.get("api/v2/channels/9").getBoolean("Subscribed") }
        assertEquals(activity.getString(R.string.channel_profile_subscribe), button.text.toString())
        assertFalse(backend.get("api/v2/channels/9").getBoolean("Subscribed"))
    }
}
