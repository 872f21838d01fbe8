/*
 * Checks the services tab by driving the main screen under Robolectric. The test selects the
 * services item in the bottom navigation, waits until the catalogue rows are laid out and reads
 * the category headers and app names from the fragment's view tree. It then clicks one app's icon
 * and inspects the intent and request code that the click started for a result. setUp creates the
 * SignedInBackend before building MainActivity, and tearDown reverses that order.
 */
package com.prilavik.one.microapp

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavik.one.R
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.main.view.ui.ServicesFragment
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.profile.SignedInBackend
import com.prilavik.one.profile.SignedInBackend.Companion.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The Services tab: the stand-in's catalogue listed by category, and a tap on an app starting
 * MicroAppActivity with the app's ids.
 */
@RunWith(RobolectricTestRunner::class)
class ServicesFragmentTest {
    private lateinit var backend: SignedInBackend
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        backend = SignedInBackend("anna@example.com", "anna-pass", 1001)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The condition never holds, so this call returns only once settle stops waiting on its
        // own limit, which gives the activity's startup work time to run first.
        settle(2.0) { false }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        backend.close()
    }

    /**
     * This returns null until the fragment is attached, which is why the wait below reaches its
     * view through safe calls.
     */
    private fun services(): ServicesFragment? =
        controller.get().supportFragmentManager.fragments.filterIsInstance<ServicesFragment>().firstOrNull()

    /**
     * This is a breadth-first walk: removeFirst with addLast visits the tree level by level, so
     * texts come back in level order and left to right within a level. Only TextViews carrying the
     * given id are collected.
     */
    private fun texts(root: View, id: Int): List<String> = sequence {
        val stack = ArrayDeque(listOf(root))
        while (stack.isNotEmpty()) {
            val v = stack.removeFirst()
            if (v.id == id && v is TextView) yield(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) stack.addLast(v.getChildAt(i))
        }
    }.toList()

    @Test
    fun catalogueListsTheCategoriesAndOpensAnApp() {
        controller.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.services
        // This polls until exactly three app labels are attached, the same count the assertion
        // below expects.
        settle { services()?.view?.let { texts(it, R.id.apps_item_text).size } == 3 }
        val view = services()!!.requireView()
        assertEquals(listOf("Human resources", "Company"), texts(view, R.id.app_category_header))
        assertEquals(listOf("Leave request", "Office guide", "Model demo"), texts(view, R.id.apps_item_text))

        // Starting from the label, the walk climbs through its parents until one contains an app
        // icon, which is the row holding both. first throws if no parent matches.
        val item = generateSequence(view.findViewWithText("Leave request")) { it.parent as? View }
            .first { it.findViewById<View>(R.id.apps_item_icon) != null }
        item.findViewById<View>(R.id.apps_item_icon).performClick()
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(MicroAppActivity::class.java.name, started.intent.component!!.className)
        assertEquals(99, started.requestCode)
        assertEquals("LeavePlanner", started.intent.getStringExtra(MicroAppActivity.EXTRA_APP_ID))
        assertEquals("1", started.intent.getStringExtra(MicroAppActivity.EXTRA_APP_VERSION))
        assertEquals(101, started.intent.getIntExtra(MicroAppActivity.EXTRA_CATEGORY_APP_ID, -1))
        assertTrue(started.intent.hasExtra(MicroAppActivity.EXTRA_APP_ID))
    }

    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
}
