/*
 * Tests the search screen against an in-process backend where the app is signed in as one user.
 * Each test attaches a fresh search fragment to an activity and drives its query field. It then
 * waits with settle until the asynchronous lists or dialogs appear, and asserts on them. The
 * backend must be created before the fragment so the fragment loads as that user, and it is closed
 * after each test.
 */
package com.prilavik.one.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.profile.SignedInBackend
import com.prilavik.one.profile.SignedInBackend.Companion.settle
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import com.prilavik.one.search.ui.SearchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchFragmentTest {
    private lateinit var backend: SignedInBackend
    private lateinit var activity: PrilavikActivity

    @Before
    fun openSearch() {
        // The user id must equal the one startup sync stores, or the constructor keeps waiting
        // until its ten seconds run out.
        backend = SignedInBackend("anna@example.com", "anna-pass", 1001)
        activity = Robolectric.buildActivity(PrilavikActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SearchFragment.create(), "SearchFragment")
            .commitNow()
        // A condition that never holds makes settle run the main looper for the whole second, so
        // the fragment's first loads land.
        settle(1.0) { false }
    }

    @After
    fun stop() {
        backend.close()
    }

    /**
     * Looked up on each use, because the view exists only once the fragment's view is created.
     */
    private val query get() = activity.findViewById<EditText>(R.id.query)

    /**
     * Only the attached children, the rows laid out on screen, not every adapter item.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun submit(text: String) {
        query.setText(text)
        // Setting text alone filters the channel list; only the keyboard's search action starts a
        // card search.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun channelListFiltersByNameAndOpensAChannel() {
        val channels = activity.findViewById<RecyclerView>(R.id.channel_list)
        settle { channels.adapter?.itemCount == 5 }
        assertEquals(View.VISIBLE, channels.visibility)
        // "My channels", Company News, IT Service Desk, "More channels", Social Club.
        assertEquals(5, channels.adapter?.itemCount)

        query.setText("soc")
        // "soc" leaves a section row and Social Club; mapNotNull drops rows without a channel name
        // view.
        settle { channels.adapter?.itemCount == 2 }
        val names = channels.rows().mapNotNull { it.findViewById<TextView>(R.id.channel_name)?.text?.toString() }
        assertEquals(listOf("Social Club"), names)

        channels.rows().first { it.findViewById<TextView>(R.id.channel_name) != null }.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, started.component?.className)
        // The default of -1 makes a missing extra fail rather than match.
        assertEquals(9L, started.getLongExtra("com.prilavik.one.EXTRA_PROFILE_ID", -1))
        assertEquals(ProfileType.CHANNEL, started.getSerializableExtra("com.prilavik.one.EXTRA_PROFILE_TYPE"))
    }

    @Test
    fun searchFindsCardsByAWord() {
        val results = activity.findViewById<RecyclerView>(R.id.search_results)
        submit("canteen")
        // A missing adapter counts as zero results.
        settle { (results.adapter?.itemCount ?: 0) > 0 }
        assertTrue("the matching card is listed", (results.adapter?.itemCount ?: 0) > 0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.channel_list).visibility)
    }

    @Test
    fun searchWithoutResultsSaysSo() {
        submit("zeppelin")
        // A search with no matches shows a dialog, not an empty list.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val texts = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(texts, "No results found", View.FIND_VIEWS_WITH_TEXT)
        assertTrue("the dialog says there are no results", texts.isNotEmpty())
    }
}
