/*
 * Opens the main screen on its notifications tab through NotifyBackend, which signs in against a
 * local BackendServer. The tests check what the tab's RecyclerView shows, what clicking its rows
 * starts and how the unread flag in NotificationCenterState follows the server's unread count.
 * Each test gets a fresh backend in setUp, and closing it in tearDown also destroys the screens it
 * opened. Rows are read from the list's attached children, so every assertion on content comes
 * after a waitUntil on the row count.
 */
package com.prilavik.one.notify

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterService
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterState
import com.prilavik.one.notify.NotifyBackend.Companion.USER
import com.prilavik.one.notify.NotifyBackend.Companion.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Notifications tab: its list, pull-to-refresh, opening an entry and the unread state. */
@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {
    private lateinit var backend: NotifyBackend

    @Before
    fun setUp() {
        backend = NotifyBackend()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun theTabListsTheNotificationsAndPullToRefreshLoadsNewOnes() {
        val fragment = backend.openNotificationsTab()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.notification_list)
        // The list is filled asynchronously, so the test polls here until both rows are attached.
        waitUntil { rows(list).size == 2 }
        assertEquals(
            listOf(
                listOf("Ben Okafor", "Are we still on for the review at 3?", "2025-03-03 09:15"),
                listOf("Canteen reopens", "The canteen on floor 2 opens again on Monday.", "2025-03-03 08:30")
            ),
            rows(list).map { texts(it) }
        )
        // The empty-state view must stay hidden while the list has rows.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.no_items_view).visibility)

        backend.server.addNotification(USER, "Summer party", "Sign up by Friday.", null, 505)
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.notification_swipe)
        // Calling setRefreshing does not invoke the refresh listener, so the listener is read from
        // the layout's private field and called directly, as a user's pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        // The test waits for both the third row and the end of the spinner, so the order checked
        // below is the one shown once the refresh has finished.
        waitUntil { rows(list).size == 3 && !swipe.isRefreshing }
        // The entry added on the server comes first, ahead of the two loaded before it.
        assertEquals(listOf("Summer party", "Ben Okafor", "Canteen reopens"), rows(list).map { texts(it)[0] })
    }

    @Test
    fun openingANotificationGoesToItsChatOrCard() {
        val fragment = backend.openNotificationsTab()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.notification_list)
        waitUntil { rows(list).size == 2 }
        // nextStartedActivity hands out the started intents one at a time in start order, so each
        // click is followed by reading exactly one intent.
        val activity = shadowOf(fragment.requireActivity())

        // The first row is the chat message, so it opens ConversationActivity for channel 1. The
        // second row is a card notice and opens PushActivity with card 501.
        rows(list)[0].performClick()
        val chat = activity.nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, chat.component?.className)
        assertEquals(1L, chat.getLongExtra("com.prilavik.one.EXTRA_CHANNEL_ID", -1))

        rows(list)[1].performClick()
        val card = activity.nextStartedActivity
        assertEquals(PushActivity::class.java.name, card.component?.className)
        assertEquals(501, card.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
    }

    @Test
    fun seenNotificationsStopCountingAsUnread() {
        // This loads the list before any screen exists, so the unread flag and the server's count
        // of 2 show the state before anything has been seen.
        assertTrue(await { NotificationCenterService.getNotifications(true) })
        assertEquals(true, NotificationCenterState.unread.value)
        assertEquals(2L, backend.server.unreadNotifications(USER))

        val fragment = backend.openNotificationsTab()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.notification_list)
        // Showing the list marks its entries seen, which clears both the local flag and the
        // server's count.
        waitUntil { rows(list).size == 2 && NotificationCenterState.unread.value == false }
        assertEquals(0L, backend.server.unreadNotifications(USER))

        // Another tab is chosen; what arrives now stays unread until the list is seen again.
        fragment.userVisibleHint = false
        backend.server.addNotification(USER, "Summer party", "Sign up by Friday.", null, 505)
        // This fetches the new entry while the fragment is marked not visible, so the entry must
        // stay unread.
        NotificationCenterService.refresh()
        waitUntil { NotificationCenterState.unread.value == true }
        assertEquals(1L, backend.server.unreadNotifications(USER))
        // Making the fragment visible again marks the waiting entry seen.
        fragment.userVisibleHint = true
        waitUntil { NotificationCenterState.unread.value == false }
        assertFalse(backend.server.unreadNotifications(USER) > 0)
    }

    /**
     * Only attached children are returned, so rows scrolled out of the layout are not included.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * This reads the texts in the order label, value, detail. A row that lacks one of these views
     * fails here.
     */
    private fun texts(row: View) = listOf(R.id.nc_label, R.id.nc_value, R.id.nc_detail).map { row.findViewById<TextView>(it).text.toString() }
}
