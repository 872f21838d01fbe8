/*
 * Tests the card repository's streams, card actions and dismissals under Robolectric, with
 * CardsTestSupport giving each card's server-side state through card(). Each test starts from a
 * reset repository, with foreground access allowed and no snackbar left queued. load observes a
 * stream so its refresh runs, then waits for the expected count. invoke runs a named SummaryScreen
 * action through ActionsDelegate, and nextSnackbar returns the snackbar MessageQueue is showing.
 * The offline test turns foreground access off so that work is queued in ActionDao, then turns it
 * back on to see that work replayed on refresh.
 */
package com.prilavik.one.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.control.NamedAction
import com.prilavik.one.data.Card
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.main.CardsTestSupport.Companion.await
import com.prilavik.one.main.CardsTestSupport.Companion.idle
import com.prilavik.one.main.CardsTestSupport.Companion.waitUntil
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.dataaccess.StreamDataService
import com.prilavik.one.messages.SnackMessageModel
import com.prilavik.one.utils.SecurePreferences
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The card streams, card actions and dismissals against the company-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardStreamsTest {
    /**
     * Recreated in setUp for each test and stopped in tearDown.
     */
    private lateinit var support: CardsTestSupport

    @Before
    fun setUp() {
        support = CardsTestSupport()
        // The repository is reached through static calls, so state left by an earlier test in the
        // same process is cleared here.
        CardRepository.reset()
        PrilavikOne.isForegroundAllowed = true
        // Otherwise a snackbar left queued by an earlier test would be the one nextSnackbar
        // returns.
        drainSnackbars()
    }

    @After
    fun tearDown() {
        support.stop()
    }

    @Test
    fun hubListsTheStreamCardsNewestFirstAndRemembersTheRefresh() {
        val cards = load(CardRepository.StreamType.CardsStreamType, 5).value!!
        // The five ids come in this order. Card 504 is flagged important and card 502 carries its
        // actor's name.
        assertEquals(listOf(501, 502, 503, 504, 505), cards.map { it.id })
        assertTrue(cards.first { it.id == 504 }.isImportant)
        assertEquals("Ben Okafor", cards.first { it.id == 502 }.actorName)
        // The refresh time is stamped, so the 15-minute check does not refresh again.
        assertTrue(SecurePreferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0L) > 0L)
    }

    @Test
    fun tasksListTheTaskCards() {
        val cards = load(CardRepository.StreamType.TasksStreamType, 2).value!!
        assertEquals(listOf(502, 503), cards.map { it.id })
        // Every card in the Tasks stream is a task card.
        assertTrue(cards.all { it.isTask })
    }

    @Test
    fun aDismissedCardLeavesTheStreamAndTheServerRecordsIt() {
        val stream = load(CardRepository.StreamType.CardsStreamType, 5)

        // The card leaves the stream at once, before the snackbar has been decided.
        CardRepository.removeCard(505, true)
        waitUntil { stream.value?.none { it.id == 505 } == true }
        val snack = nextSnackbar()
        assertEquals("Undo", snack.actionTitle)

        // The snackbar goes away without an undo: the card is deleted and the dismissal posted.
        snack.onDismiss()
        MessageQueue.dismiss(snack)
        // The server's State becomes 1 only after the snackbar is dismissed without an undo. After
        // that, the card also disappears from the repository.
        waitUntil { support.card(505).getInt("State") == 1 }
        waitUntil { CardRepository.getCard(505) == null }
    }

    @Test
    fun anInvokeActionUpdatesTheCard() {
        load(CardRepository.StreamType.CardsStreamType, 5)
        val card = CardRepository.getCard(502)!!

        // invoke is a suspend function, so await drives it to its result from the test thread.
        val result = await { invoke(card, "Approve") }

        assertTrue(result.isSuccess)
        // Both the local card's view model and the server's copy must read Approved.
        assertEquals("Approved", card.definition.viewModel.getValue("Status"))
        assertEquals("Approved", support.card(502).getJSONObject("Data").getString("Status"))
    }

    @Test
    fun offlineACardActionAndADismissalAreQueuedAndReplayedWhenTheConnectionReturns() {
        val stream = load(CardRepository.StreamType.CardsStreamType, 5)
        // Waits for the tenant settings to load before forcing the offline flag on through the
        // MutableLiveData cast.
        waitUntil { TenantSettings.tabSettings.value != null }
        (TenantSettings.offlineEnabled as MutableLiveData<Boolean>).value = true
        // With foreground access off, the action and the dismissal are queued in ActionDao rather
        // than sent.
        PrilavikOne.isForegroundAllowed = false

        await { invoke(CardRepository.getCard(503)!!, "Approve") }
        CardRepository.removeCard(505, true)
        val snack = nextSnackbar()
        snack.onDismiss()
        MessageQueue.dismiss(snack)
        // Two entries are expected: the Approve call and the dismissal of 505, compared as a set
        // so their order does not matter.
        waitUntil { ActionDao().all.size == 2 }
        assertEquals(setOf("execute/method", "cards/dismiss/505"), ActionDao().all.map { it.url }.toSet())
        // Nothing has reached the server yet: 503 is still Pending and 505 is still State 0.
        assertEquals("Pending", support.card(503).getJSONObject("Data").getString("Status"))
        assertEquals(0, support.card(505).getInt("State"))

        // The connection returns: the next stream refresh (pull to refresh) posts the queued actions first.
        PrilavikOne.isForegroundAllowed = true
        // The stamp from before the refresh, kept so that a newer stamp written after the replay
        // can be detected.
        val lastRefresh = SecurePreferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0L)
        await { CardRepository.getInstance(CardRepository.StreamType.CardsStreamType).refresh() }

        waitUntil { ActionDao().all.isEmpty() }
        assertEquals("Approved", support.card(503).getJSONObject("Data").getString("Status"))
        assertEquals(1, support.card(505).getInt("State"))
        // The replayed task action reloads its card, and the stream that follows no longer holds the dismissed card.
        waitUntil { CardRepository.getCard(503)?.definition?.viewModel?.getValue("Status") == "Approved" }
        waitUntil { SecurePreferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0L) > lastRefresh }
        // Card 505 is gone from the refreshed stream because its dismissal was posted before the
        // refresh.
        assertEquals(listOf(501, 502, 503, 504), stream.value?.map { it.id })
        (TenantSettings.offlineEnabled as MutableLiveData<Boolean>).value = false
    }

    @Test
    fun theStoredCardsStayWhenAStreamCannotBeStored() {
        // A LocalDataSource built on its own, with no repository involved.
        val cache = StreamDataService.LocalDataSource()
        cache.put("cards", """{"List":[{"Id":"501"}]}""")
        // A stream without its list, and one whose second card has no id.
        cache.put("cards", """{"Items":[]}""")
        cache.put("cards", """{"List":[{"Id":"502"},{"Title":"No id"}]}""")
        // Neither bad put replaced the first one, so the stored stream still holds only card 501.
        val stored = JSONObject(cache.get("cards")!!).getJSONArray("List")
        assertEquals(listOf("501"), (0 until stored.length()).map { stored.getJSONObject(it).getString("Id") })
    }

    /** The stream once it holds count cards; reading an instance's cards starts its refresh. */
    private fun load(type: CardRepository.StreamType, count: Int): LiveData<List<Card>> {
        // observeForever keeps the LiveData active without a lifecycle owner, so its value keeps
        // updating during the wait. The observer is never removed.
        val cards = CardRepository.getInstance(type).cards
        cards.observeForever {}
        waitUntil { cards.value?.size == count }
        return cards
    }

    private suspend fun invoke(card: Card, actionName: String): ActionsDelegate.ActionResult {
        // Finds the action by name on the definition's SummaryScreen. A missing screen or action
        // throws and fails the test.
        val action = card.definition.getScreen("SummaryScreen")!!.appContent.actions!!
            .first { (it as NamedAction).actionName == actionName }
        val delegate = ActionsDelegate(card.definition, card.appId, card.appVersion, card.categoryApplicationId, card)
        return delegate.executeAction(RuntimeEnvironment.getApplication(), action, null)
    }

    private fun nextSnackbar(): SnackMessageModel {
        val snackbars: LiveData<SnackMessageModel> = MessageQueue.snackbars
        // Observed forever so the LiveData stays active while the test waits for a value.
        snackbars.observeForever {}
        waitUntil { snackbars.value != null }
        return snackbars.value!!
    }

    private fun drainSnackbars() {
        val snackbars = MessageQueue.snackbars
        snackbars.observeForever {}
        idle()
        // Dismissing the shown snackbar lets the queue move on to the next one. The loop ends when
        // none is left, and idle() lets each change settle.
        while (snackbars.value != null) {
            MessageQueue.dismiss(snackbars.value!!)
            idle()
        }
        assertNull(snackbars.value)
    }
}
