/*
 * Tests the main screen, its Hub and Tasks lists, the card detail, the push screen and the
 * composer under Robolectric, against the cards CardsTestSupport serves. launchMain records each
 * controller so that tearDown can pause, stop and destroy it before the support is stopped.
 * summaryCards forces a fixed measure and layout of a RecyclerView and returns the SummaryCard in
 * each row. texts gathers every TextView's text under a view, and touch sends a down and up event,
 * so tests wait on and tap what a user would see. streamUnderTheBanner loads the five Hub cards
 * once and builds a CardDataStreamAdapter on a bare list, so rows and impressions can be checked
 * without the main screen.
 */
package com.prilavik.one.main

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.auth.dataaccess.refreshStartupData
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.Card
import com.prilavik.one.main.CardsTestSupport.Companion.await
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.view.cardlist.CardDataStreamAdapter
import com.prilavik.one.main.view.ui.HubFragment
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.main.viewmodels.MainViewModel
import com.prilavik.one.social.view.ui.ComposeActivity
import com.prilavik.one.utils.SecurePreferences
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** The main screen, its Hub and Tasks streams, the card detail and the card of a push. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Created anew in setUp and stopped last in tearDown, after the screens are gone.
     */
    private lateinit var support: CardsTestSupport

    @Before
    fun setUp() {
        support = CardsTestSupport()
        CardRepository.reset()
        // The reset clears the pool once the lock is free, before this test's cards come.
        CardsTestSupport.finishCardWork()
        PrilavikOne.isForegroundAllowed = true
    }

    @After
    fun tearDown() {
        // A main screen left resumed would show the next tests' snackbars too.
        screens.forEach { it.pause().stop().destroy() }
        support.stop()
    }

    /**
     * Every launched main screen is kept here so that tearDown can take each one down.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }

    @Test
    fun theMainScreenShowsItsTabsAndTheHubCards() {
        val activity = launchMain().get()
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        // Menu items arrive after setup, so the tab titles are read only once the Hub item exists.
        waitUntil { menu.findItem(R.id.hub) != null }
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // containsAll rather than equality, so other tabs may also be present. The titles list
        // serves as the failure message.
        assertTrue(titles.toString(), titles.containsAll(listOf("Hub", "Tasks", "Services")))

        val hub = activity.findViewById<RecyclerView>(R.id.HubListView)
        // summaryCards lays the list out on every call, so the wait sees rows that were bound
        // after the data arrived.
        waitUntil { summaryCards(hub).size == 5 }
        val cards = summaryCards(hub)
        assertEquals(listOf(501, 502, 503, 504, 505), cards.map { it.cardData.id })
        val leave = cards.first { it.cardData.id == 502 }
        assertTrue(texts(leave).contains("Ben Okafor"))
        assertTrue(texts(leave).contains("Ben Okafor asks for 3 days off."))
        // The row for card 502 must show its actor, its text and both action buttons.
        assertTrue(texts(leave).containsAll(listOf("Approve", "Reject")))
    }

    @Test
    fun pullToRefreshReloadsTheHub() {
        val activity = launchMain().get()
        val hub = activity.findViewById<RecyclerView>(R.id.HubListView)
        waitUntil { summaryCards(hub).size == 5 }

        // The card is dismissed on the server only, so only a reload can drop it from the Hub.
        support.request("POST", "api/v2/cards/dismiss/501", "\"true\"")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.HubSwipeLayout)
        // SwipeRefreshLayout's private mListener field is read by reflection, and its onRefresh is
        // called directly, as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        // After the refresh the Hub must hold exactly cards 502 to 505, in that order.
        waitUntil { summaryCards(hub).map { it.cardData.id } == listOf(502, 503, 504, 505) }
    }

    @Test
    fun aCardActionButtonUpdatesTheCardInEveryStream() {
        val activity = launchMain().get()
        val hub = activity.findViewById<RecyclerView>(R.id.HubListView)
        waitUntil { summaryCards(hub).size == 5 }
        // The pager has built the Tasks page beside the Hub; its list shows the same card 502.
        waitUntil { activity.findViewById<RecyclerView>(R.id.TaskListView)?.let { summaryCards(it).size == 2 } == true }
        val tasks = activity.findViewById<RecyclerView>(R.id.TaskListView)

        // Only the Hub's row for card 502 is clicked.
        summaryCards(hub).first { it.cardData.id == 502 }.findViewById<View>(R.id.left_action_button).performClick()

        waitUntil { summaryCards(hub).first { it.cardData.id == 502 }.let { texts(it).contains("Status: Approved") } }
        assertEquals("Approved", support.card(502).getJSONObject("Data").getString("Status"))
        // The Tasks list was never touched, yet it must show the new status as well.
        waitUntil { summaryCards(tasks).first { it.cardData.id == 502 }.let { texts(it).contains("Status: Approved") } }
    }

    @Test
    fun aDismissedCardShowsTheUndoSnackbarAndUndoBringsItBack() {
        val activity = launchMain().get()
        val hub = activity.findViewById<RecyclerView>(R.id.HubListView)
        waitUntil { summaryCards(hub).size == 5 }

        // Opens the card's overflow popup and fires the click listener of the popup's first item
        // through the Robolectric shadow. The wait that follows expects the card to leave the Hub.
        summaryCards(hub).first { it.cardData.id == 501 }.findViewById<View>(R.id.overflow_menu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        waitUntil { summaryCards(hub).none { it.cardData.id == 501 } }

        // The snackbar shows over the bottom navigation: a finger on its Undo reaches it.
        waitUntil { activity.findViewById<View>(R.id.snackbar_action)?.isShown == true }
        // The Undo view's global rectangle gives its centre in window coordinates. The touch goes
        // to the decor view, so it is dispatched like a real finger and would land on any view
        // drawn over the snackbar instead.
        val at = Rect().also { activity.findViewById<View>(R.id.snackbar_action).getGlobalVisibleRect(it) }
        touch(activity.window.decorView, at.exactCenterX(), at.exactCenterY())

        waitUntil { summaryCards(hub).any { it.cardData.id == 501 } }
        // After the undo, the server's State for the card is still 0.
        assertEquals(0, support.card(501).getInt("State"))
    }

    @Test
    fun tappingACardOpensItsDetail() {
        val controller = launchMain()
        val hub = controller.get().findViewById<RecyclerView>(R.id.HubListView)
        waitUntil { summaryCards(hub).size == 5 }

        val card = summaryCards(hub).first { it.cardData.id == 502 }
        // A touch at (5, 5) inside the card, not performClick, so the card's own touch handling
        // must start the detail.
        touch(card, 5f, 5f)

        // The detail is started for a result, so it is read from the started-for-result queue.
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(CardDetailActivity::class.java.name, started.intent.component!!.className)
        // The -1 default makes a missing card id fail the check.
        assertEquals(502, started.intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
    }

    @Test
    fun theTasksTabListsTheTaskCards() {
        val activity = launchMain().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        waitUntil { navigation.menu.findItem(R.id.tasks) != null }
        navigation.selectedItemId = R.id.tasks
        waitUntil { activity.findViewById<RecyclerView>(R.id.TaskListView)?.let { summaryCards(it).size == 2 } == true }
        assertEquals(listOf(502, 503), summaryCards(activity.findViewById(R.id.TaskListView)).map { it.cardData.id })
    }

    @Test
    fun theCardDetailShowsTheDetailScreen() {
        val intent = Intent().putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 502)
            .putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", "LeaveRequest")
        // Started directly with a card id and a definition id, without the main screen.
        val activity = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()
        waitUntil { texts(activity.window.decorView).contains("Reason: Family visit") }
    }

    @Test
    fun thePushedCardIsShownAndJoinsTheHub() {
        val intent = Intent().putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 503)
            .putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", "Expense")
        val activity = Robolectric.buildActivity(PushActivity::class.java, intent).setup().get()
        waitUntil { texts(activity.window.decorView).contains("Ben Okafor: 42.50 EUR for Train ticket") }
        // Showing the pushed card also puts card 503 into the repository.
        assertEquals(503, CardRepository.getCard(503)?.id)
    }

    @Test
    fun aPostShowsFirstInTheHubWhenTheComposerReturns() {
        // The sign-in's startup sync: the tenant allows posts.
        assertTrue(await { refreshStartupData() })
        val activity = launchMain().get()
        val hub = activity.findViewById<RecyclerView>(R.id.HubListView)
        waitUntil { summaryCards(hub).size == 5 && activity.findViewById<View>(R.id.action_social_post) != null }
        activity.findViewById<View>(R.id.action_social_post).performClick()
        // The post button may start other activities for a result first, so the queue is read
        // until the composer's intent turns up. If the queue runs out first, the sequence ends and
        // first throws, failing the test.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.component?.className == ComposeActivity::class.java.name }
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, started.intent).setup().get()
        compose.findViewById<EditText>(R.id.message_text).setText("Who has the key to room 4?")
        compose.findViewById<View>(R.id.compose_post_button).performClick()
        // Waits for the composer to finish, then hands its result code back to the main screen as
        // if the composer had returned.
        waitUntil { compose.isFinishing }
        shadowOf(activity).receiveResult(started.intent, shadowOf(compose).resultCode, null)
        // The new post must be the first card in the Hub.
        waitUntil { summaryCards(hub).firstOrNull()?.let { texts(it).contains("Who has the key to room 4?") } == true }
    }

    @Test
    fun scrollingMarksTheCardsInViewSeenPastTheImportantBanner() {
        // The adapter is not set on any list here. Only its ids and impression tracking are
        // checked.
        val (cards, _, adapter) = streamUnderTheBanner()
        adapter.submitCards(cards)

        // Row 0 is the banner of the important card 504; rows 1 and 2 show cards 501 and 502.
        assertEquals(RecyclerView.NO_ID, adapter.getItemId(0))
        assertEquals(501L, adapter.getItemId(1))
        // With the banner at row 0, the five cards fill rows 1 to 5.
        assertEquals(505L, adapter.getItemId(5))
        // The banner alone marks no card, and what that stores still reads back at the next start.
        adapter.trackImpressions(0, 0)
        // loadSeenCardIds is private, so it is reached by reflection and invoked on the
        // CardRepository object.
        val loadSeenCardIds = CardRepository::class.java.getDeclaredMethod("loadSeenCardIds").apply { isAccessible = true }
        assertEquals(emptyList<Int>(), loadSeenCardIds.invoke(CardRepository))
        // Rows 0 to 2 cover the banner and cards 501 and 502, which are stored as their ids
        // separated by one space.
        adapter.trackImpressions(0, 2)
        assertEquals("501 502", SecurePreferences.getString("com.prilavik.one.CardManager.SEEN_CARD_IDS", null))
    }

    @Test
    fun underTheImportantBannerACardLeavesItsOwnRowAndACleanCardIsNotGrey() {
        val (cards, list, adapter) = streamUnderTheBanner()
        // Here the adapter is set on the list, so summaryCards lays out real rows.
        list.adapter = adapter
        adapter.submitCards(cards)
        assertEquals(listOf(501, 502, 503, 504, 505), summaryCards(list).map { it.cardData.id })
        // Row 0 is the banner of the important card 504; card 505 leaves from row 5.
        adapter.submitCards(cards.filter { it.id != 505 })
        // Removing 505 must leave the banner and the other rows where they were.
        assertEquals(listOf(501, 502, 503, 504), summaryCards(list).map { it.cardData.id })

        // A row that showed card 501 with an action pending is grey; shown again with card 502 it is not.
        val holder = adapter.createViewHolder(list, 0)
        // cards[0] is card 501, which row 1 shows, so marking it dirty must grey that row.
        cards[0].isDirty = true
        adapter.bindViewHolder(holder, 1)
        // Grey appears as a ColorDrawable background. A clean card's background must be of some
        // other type.
        assertTrue(holder.itemView.background is ColorDrawable)
        adapter.bindViewHolder(holder, 2)
        // The grey must be undone on rebind, otherwise a reused holder would keep it.
        assertFalse(holder.itemView.background is ColorDrawable)
    }

    @Test
    fun reselectingTheHubScrollsItsRecreatedListToTheTop() {
        val activity = launchMain().get()
        waitUntil { activity.findViewById<RecyclerView>(R.id.HubListView)?.adapter?.itemCount == 5 }
        // The Hub's view goes and comes back while the fragment stays.
        val hub = activity.supportFragmentManager.fragments.first { it is HubFragment }
        // Detaching and then attaching the fragment destroys and recreates its view, so the list
        // found next is a new RecyclerView.
        activity.supportFragmentManager.beginTransaction().detach(hub).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(hub).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.HubListView)
        val layout = list.layoutManager as LinearLayoutManager
        waitUntil { list.adapter?.itemCount == 5 }
        // Scrolls away from the top, then waits until the first visible row is past row 0.
        list.scrollToPosition(4)
        waitUntil { layout.findFirstVisibleItemPosition() > 0 }

        // Selecting the Hub tab while it is already selected is the reselect under test.
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.hub
        // Idles the main looper 50 ms at a time while the list is not at the top, for at most 40
        // steps, about two seconds.
        repeat(40) { if (layout.findFirstVisibleItemPosition() != 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals(0, layout.findFirstVisibleItemPosition())
    }

    @Test
    fun hidingTabsWhileALaterTabIsSelectedTurnsTheToolbarFlagOff() {
        // The startup sync turns search on. The wait makes sure the tenant settings are in place
        // before the view model is built.
        assertTrue(await { refreshStartupData() })
        waitUntil { TenantSettings.searchEnabled.value == true }
        val viewModel = MainViewModel()
        viewModel.showSecond.observeForever {}
        // Five tabs are selected with the last one, index 4, active. The ids then shrink to two,
        // which leaves index 4 outside the list.
        viewModel.selectedIds.value = listOf(0, 1, 2, 3, 4)
        viewModel.selectedIndex.value = 4
        viewModel.selectedIds.value = listOf(0, 1)
        // showSecond must read false once the selected index falls outside the remaining tabs.
        assertEquals(false, viewModel.showSecond.value)
    }

    /**
     * The Hub's five cards as the stream loads them (the repository then reset), and a card stream adapter that shows
     * the important banner over a list (no item animations) in a plain activity.
     */
    private fun streamUnderTheBanner(): Triple<List<Card>, RecyclerView, CardDataStreamAdapter> {
        // Observed forever so the stream refreshes and its value keeps updating until five cards
        // arrive.
        val stream = CardRepository.getInstance(CardRepository.StreamType.CardsStreamType).cards
        stream.observeForever {}
        waitUntil { stream.value?.size == 5 }
        val cards = stream.value!!
        CardRepository.reset()

        val activity = Robolectric.buildActivity(PrilavikActivity::class.java).create().get()
        // With no item animator, submitted changes show at the next layout and there are no
        // animation frames to wait for.
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); itemAnimator = null }
        // The card starter does nothing, so no bind or tap in these tests can start an activity.
        val adapter = CardDataStreamAdapter(activity, list, object : SummaryCard.CardStarter() {
            override fun startActivityForCard(intent: Intent, requestCode: Int) {}
        }, true)
        return Triple(cards, list, adapter)
    }

    /** A finger down and up at (x, y) of the view. */
    private fun touch(view: View, x: Float, y: Float) {
        // Both events share one down time, and the up event comes 50 ms after the down, which
        // makes it a tap rather than a long press.
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun summaryCards(list: RecyclerView): List<SummaryCard> {
        // Measures the list at exactly 1080 by 20000 and lays it out, so rows are bound without a
        // window. The large height keeps every row of these short lists in view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Each row's first child is taken as its card. Rows whose first child is not a
        // SummaryCard, such as the banner, are dropped.
        return (0 until list.childCount).mapNotNull { ((list.getChildAt(it) as? ViewGroup)?.getChildAt(0)) as? SummaryCard }
    }

    /**
     * Collects the text of every TextView under the view, depth first in child order, with hidden
     * views included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
