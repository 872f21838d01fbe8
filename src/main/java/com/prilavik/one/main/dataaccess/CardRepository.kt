/*
 * Keeps one in-memory pool of cards keyed by id, and serves several ordered id lists (hub, tasks,
 * search, profile) that resolve against that pool through LiveData. getInstance creates one
 * instance per stream type and holds it weakly. A refresh fetches JSON over HTTP, and parseCards
 * adds each card to the pool under the mutex and returns the ids in order. The instance then
 * publishes those ids, and its mediator re-emits the matching cards. Every list leaves out the
 * selected card, so a dismissal waiting on undo hides the card without removing it. The object
 * also caches card definitions, persists the seen card ids, and offers a retry dialog when a card
 * or definition load times out.
 */
package com.prilavik.one.main.dataaccess

import android.app.NotificationManager
import androidx.annotation.WorkerThread
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.Card
import com.prilavik.one.data.CardDefinition
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.VoidResult
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.SystemUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object CardRepository {
    /**
     * Serialises pool changes made by parseCards, updateCard, addCardToHub, removeCardAsync,
     * purgeCards and reset. A coroutine Mutex is not reentrant, so code that already holds it
     * calls addToPool and the private removeCard(Card?) directly instead of updateCard.
     */
    private val mutex = Mutex()
    private val cardPool = MutableLiveData<MutableMap<Int, Card>>() // Meant to be accessed and updated under mutex.
    /**
     * Read from preferences when the object is initialised. New ids are appended at the end, so
     * the trimming in markCardsSeen drops the earliest ones first.
     */
    private val seenCardIds = loadSeenCardIds()
    /**
     * Filled by loadCardDefinitions, which replaces every entry, and by getCardDefinition on a
     * cache miss.
     */
    private val cardDefinitions = LinkedHashMap<String, CardDefinition>()
    /**
     * Each instance's mediator leaves this card out of its list, so setting it hides the card
     * everywhere while it stays in the pool.
     */
    val selectedCard by lazy { MutableLiveData<Card?>() }
    val searchResults: LiveData<List<Card>> by lazy { MutableLiveData<List<Card>>() }
    /**
     * Starts false, and searchCards posts true while a search runs and false when it ends.
     */
    val isRefreshing: LiveData<Boolean> = MutableLiveData<Boolean>().apply { postValue(false) }
    private val lock = Any()
    /**
     * The set is backed by a WeakHashMap, so an instance that nothing else references can drop
     * out, and getInstance then builds a new one for that type.
     */
    private val instances: MutableSet<InstanceBase<*>> =
        Collections.newSetFromMap(WeakHashMap<InstanceBase<*>, Boolean>())
    /**
     * Keyed weakly by ViewModel, so registering again from the same ViewModel replaces its
     * callback. The offset is 0 when a card is hidden pending undo and 1 when it leaves the pool.
     */
    private val removeListeners = WeakHashMap<ViewModel, (cardId: Int, offset: Int) -> Unit>()

    fun getCardForProfile(profileType: ProfileType, id: Long) = getInstance(StreamType.ProfileStream(profileType, id))

    /**
     * Lookup and creation share one lock, so concurrent callers asking for the same type get the
     * same instance. StreamType objects and the data class compare by value, so
     * ProfileStream(USER, 5) finds an instance made earlier with equal arguments.
     */
    fun getInstance(type: StreamType): CardInstance =
        synchronized(lock) {
            instances.firstOrNull { it.type == type }
                    ?: createInstance(type)
        }

    // Instance types
    sealed class StreamType {
        object CardsStreamType : StreamType()
        object TasksStreamType : StreamType()
        object SearchStreamType : StreamType()
        data class ProfileStream(val type: ProfileType, val id: Long) : StreamType()
    }

    enum class LoadState { LOADING, ERROR, DONE }

    interface CardInstance {
        val cards: LiveData<List<Card>>
        val state: LiveData<LoadState>

        @WorkerThread
        suspend fun refresh()
    }

    interface SearchInstance : CardInstance


    /**
     * manualRefresh is true only for the search instance, which refreshes when its query is run
     * rather than when its cards are read.
     */
    private abstract class InstanceBase<T : StreamType>(val type: T, private val manualRefresh: Boolean = false) : CardInstance {
        /**
         * The ids of this stream in display order; the mediator turns them into cards.
         */
        val cardIds = MutableLiveData<MutableList<Int>>()
        private val cardsMediator: LiveData<List<Card>>

        init {
            val mediator = MediatorLiveData<List<Card>>()
            // A change to any of the three sources rebuilds the list from the latest value of the
            // other two, so a card replaced in the pool shows up in every list that holds its id.
            mediator.addSource(cardIds) { ids -> updateCards(mediator, ids, selectedCard.value?.id, cardPool.value) }
            mediator.addSource(selectedCard) { card -> updateCards(mediator, cardIds.value, card?.id, cardPool.value) }
            mediator.addSource(cardPool) { pool -> updateCards(mediator, cardIds.value, selectedCard.value?.id, pool) }
            cardsMediator = mediator
        }

        val stateLiveData = MutableLiveData<LoadState>()

        // Reading the cards starts a refresh unless the instance is refreshed manually.
        override val cards: LiveData<List<Card>>
            get() {
                // Every read of cards, not just the first, posts LOADING and launches another
                // refresh.
                if (!manualRefresh) {
                    stateLiveData.postValue(LoadState.LOADING)
                    GlobalScope.launch {
                        refresh()
                    }
                }
                return cardsMediator
            }

        override val state: LiveData<LoadState> get() = stateLiveData

        // Posts the cards of the pool for the given ids, leaving out the excluded id.
        private fun updateCards(
            target: MutableLiveData<List<Card>>,
            ids: List<Int>?,
            excludedId: Int?,
            pool: Map<Int, Card>?
        ) {
            // Nothing is posted until both the ids and the pool exist. A null pool, for example
            // after reset, leaves the last posted list in place.
            if (ids == null || pool == null) {
                return
            }

            // For ids [3, 7, 9] with card 7 selected, the cards for 3 and 9 are posted. Ids that
            // have no card in the pool are dropped by mapNotNull.
            val visibleIds = if (excludedId != null) ids.filter { it != excludedId } else ids

            target.postValue(visibleIds.mapNotNull { pool[it] })
        }

        fun finalize() {
        }
    }


    private class CardsInstance : InstanceBase<StreamType.CardsStreamType>(StreamType.CardsStreamType) {
        override suspend fun refresh() {
            // The callback starts its own coroutine to parse the data. The state becomes DONE even
            // when parsing fails, but the hub timestamp is written only when parsing succeeds.
            StreamDataService.refresh { cardData ->
                GlobalScope.launch {
                    val cards = parseCards(cardData)
                    if (cards != null) {
                        withContext(Dispatchers.Main) {
                            cardIds.value = cards
                        }
                        // shouldRefresh reads this timestamp.
                        SecurePreferences.edit().putLong("com.prilavik.one.HUB_REFRESH_TIME", System.currentTimeMillis()).apply()
                    }
                    withContext(Dispatchers.Main) {
                        stateLiveData.value = LoadState.DONE
                    }
                }
            }
        }
    }

    private class TasksInstance : InstanceBase<StreamType.TasksStreamType>(StreamType.TasksStreamType) {
        override suspend fun refresh() {
            val response = HttpHelper.get(cardsQuery)

            // Any non-JSON result, including a timeout, sets ERROR and leaves the current ids as
            // they are.
            if (response !is JsonObjectResult) {
                withContext(Dispatchers.Main) {
                    stateLiveData.value = LoadState.ERROR
                }
                return
            }

            val ids = parseCards(response.data)
            if (ids != null) {
                withContext(Dispatchers.Main) {
                    cardIds.value = ids
                }
                SecurePreferences.edit()
                    .putLong("com.prilavik.one.TASKS_REFRESH_TIME", System.currentTimeMillis())
                    .apply()
            }

            withContext(Dispatchers.Main) {
                stateLiveData.value = LoadState.DONE
            }
        }
    }

    private class SearchInstanceImpl(searchStream: StreamType.SearchStreamType) :
        InstanceBase<StreamType.SearchStreamType>(searchStream, true), SearchInstance {
        val query = MutableLiveData<String>()

        override suspend fun refresh() {
            // Empties the current list in place and posts it again, so observers see an empty
            // result before the new search comes back.
            cardIds.value?.clear()
            cardIds.postValue(cardIds.value)

            // With no query set, refresh stops after clearing and leaves the state unchanged.
            val searchQuery = query.value ?: return
            val targetUrl = "/cards/search/?q=" + URLEncoder.encode(searchQuery, "UTF-8") + "&count=25&skip=0"

            val response = HttpHelper.get(targetUrl)

            if (response is JsonObjectResult) {
                // Parsing and publishing happen on the main thread, so cardIds and the state are
                // set together.
                GlobalScope.launch(Dispatchers.Main) {
                    parseCards(response.data)?.let { cardIds.value = it }
                    stateLiveData.value = LoadState.DONE
                }
            } else {
                stateLiveData.postValue(LoadState.ERROR)
            }
        }
    }

    private class ProfileInstance(profileStreamType: StreamType.ProfileStream) :
        InstanceBase<StreamType.ProfileStream>(profileStreamType) {

        override suspend fun refresh() {
            // Locale.ROOT keeps the digits ASCII on any device locale. For example, a count of 20
            // for channel 42 gives "cards/sync/?count=20&filter=channel:42".
            val targetUrl = when (type.type) {
                ProfileType.CHANNEL -> "cards/sync/?count=%d&filter=channel:%d"
                ProfileType.USER -> "cards/sync/?count=%d&filter=user:%d"
            }.format(
                Locale.ROOT,
                PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count),
                type.id
            )

            val response = HttpHelper.get(targetUrl)

            if (response is JsonObjectResult) {
                GlobalScope.launch(Dispatchers.Main) {
                    parseCards(response.data)?.let { cardIds.value = it }
                    stateLiveData.value = LoadState.DONE
                }
            } else {
                stateLiveData.postValue(LoadState.ERROR)
            }
        }
    }

    /**
     * Adds the new instance to the weak set; getInstance calls this only while holding the lock.
     */
    private fun createInstance(type: StreamType): InstanceBase<*> = when(type) {
        is StreamType.CardsStreamType -> CardsInstance()
        is StreamType.TasksStreamType -> TasksInstance()
        is StreamType.SearchStreamType -> SearchInstanceImpl(type)
        is StreamType.ProfileStream -> ProfileInstance(type)
    }.also(instances::add)

    /**
     * Refreshes the card instances when the last refresh is older than 15 minutes.
     */
    fun refreshIfNeeded() {
        if (shouldRefresh()) {
            GlobalScope.launch {
                // Takes a snapshot of the set under the lock so the suspending refreshes run
                // outside it, one after another in this coroutine.
                synchronized(lock) { instances.toList() }.forEach { it.refresh() }
            }
        }
    }

    private fun shouldRefresh(): Boolean {
        // Each call removes the "RefreshTime" preference before reading the two timestamps.
        SecurePreferences.edit {
            remove("RefreshTime")
        }
        // The older timestamp decides, and a missing one reads as 0. A refresh therefore stays due
        // until both hub and tasks have succeeded once. For example, hub at 5 minutes ago and
        // tasks at 20 minutes ago give 1,200,000 ms, which is more than 900,000, so the result is
        // true.
        val lastRefresh = Math.min(
            SecurePreferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0L),
            SecurePreferences.getLong("com.prilavik.one.TASKS_REFRESH_TIME", 0L)
        )
        return System.currentTimeMillis() - lastRefresh > 900000
    }

    /**
     * Resets all data in the manager.
     */
    fun reset() {
        // Sets the LiveData value directly, so reset has to run on the main thread.
        selectedCard.value = null
        // Without cached instances, the next getInstance builds fresh ones with no ids.
        instances.clear()
        GlobalScope.launch {
            mutex.withLock {
                // A null pool makes every mediator skip updates until addToPool creates a new map.
                cardPool.postValue(null)
            }
        }
        seenCardIds.clear()
        SecurePreferences
            .edit()
            .remove("com.prilavik.one.CardManager.SEEN_CARD_IDS")
            .apply()
    }

    /**
     * Returns a card by the given id.
     */
    fun getCard(id: Int) = cardPool.value?.get(id)

    /**
     * Tells the manager to reload the given card.
     */
    fun reloadCard(id: Int, refreshCache: Boolean) =
        GlobalScope.launch(Dispatchers.Main) {
            // If the data is missing or Card.create returns null, nothing changes. Otherwise
            // updateCard replaces the pooled card, and every list that holds the id shows the new
            // one.
            val json = loadCardData(id, refreshCache) ?: return@launch
            val card = Card.create(json) ?: return@launch
            updateCard(card)
        }

    fun addRemoveListener(viewModel: ViewModel, callback: (id: Int, offset: Int) -> Unit) {
        removeListeners[viewModel] = callback
    }

    /**
     * Runs on the main thread, so cardPool.value updates at once and the mediators react. The same
     * map is changed and then assigned back. Callers must already hold the mutex.
     */
    private suspend fun addToPool(card: Card): Unit = withContext(Dispatchers.Main) {
        val pool = cardPool.value ?: mutableMapOf()
        val oldCard = pool[card.id]
        pool[card.id] = card
        cardPool.value = pool
        // Carry the replaced card's modified state over to the new card.
        if (oldCard != null && oldCard.definition.viewModel.isDirty) {
            card.definition.viewModel.updateFrom(
                oldCard.definition.viewModel
            )
        }
    }

    suspend fun updateCard(card: Card): Unit = withContext(Dispatchers.Main) {
        mutex.withLock {
            addToPool(card)
        }
    }

    suspend fun addCardToHub(card: Card): Unit = withContext(Dispatchers.Main) {
        mutex.withLock {
            // If the card is already pooled, it is removed first, so the removal listeners get
            // (id, 1) before it is added back.
            if (cardPool.value?.get(card.id) != null) {
                removeCard(card)
            }
            addToPool(card)

            cardPool.value?.let { cache ->
                val instance = getInstance(StreamType.CardsStreamType) as CardsInstance

                // The instance's list is changed in place and then assigned back to trigger its
                // mediator.
                val currentList: MutableList<Int> = instance.cardIds.value ?: mutableListOf()
                currentList.remove(card.id)

                val cards = mutableListOf<Card>()

                // Builds the cards in list order, skipping ids that are not in the pool. The index
                // found below counts positions in this card list and is used directly on
                // currentList.
                currentList.forEach { id ->
                    cache[id]?.let { c ->
                        cards.add(c)
                    }
                }

                // Insert before the first card that is older than the new one.
                val idx = cards.indexOfFirst { it.cardDate < card.cardDate }

                // With dates [10, 8, 5] and a new card dated 7, the first older card is at index
                // 2, so the new card goes before 5. When no card is older, it is appended.
                if (idx >= 0) {
                    currentList.add(idx, card.id)
                } else {
                    currentList.add(card.id)
                }

                instance.cardIds.value = currentList
            } ?: AppLog.error(
                "This should not happen. cardPool LiveData should have a non-null value."
            )
        }
    }

    @WorkerThread
    suspend fun loadCardData(id: Int, refreshCache: Boolean): JSONObject? {
        // Get card data.
        val response = HttpHelper.get("cards/card/$id/")
        // Any result other than VoidResult ends here: the JSON data on a successful HTTP response,
        // otherwise null. Only a VoidResult leads to the retry dialog.
        if (response !is VoidResult) {
            val httpResponse = response.response
            return if (httpResponse != null && httpResponse.isSuccessful) {
                (response as? JsonObjectResult)?.data
            } else {
                null
            }
        }
        // Try again or cancel
        return suspendCoroutine { continuation ->
            MessageQueue.showDialogRes(
                title = R.string.error_card_data_timeout,
                text = R.string.error_card_data_timeout_message,
                positiveText = R.string.yes_text,
                positiveAction = { GlobalScope.launch { continuation.resume(loadCardData(id, refreshCache)) } },
                negativeText = R.string.no_text,
                negativeAction = { continuation.resume(null) },
                cancelAction = { continuation.resume(null) }
            )
        }
    }

    @WorkerThread
    suspend fun getCardDefinition(definitionName: String, refreshCache: Boolean): CardDefinition? {
        // A cached definition is returned without any network call.
        cardDefinitions[definitionName]?.let {
            return it
        }

        // The request runs on Dispatchers.Default, and its path ends with the device language tag.
        val result = withContext(Dispatchers.Default) {
            HttpHelper.get("app/card/$definitionName/" + SystemUtils.languageTag)
        }
        if (result is JsonObjectResult) {
            val definition = CardDefinition.parse(result.data, definitionName)
            if (definition != null) {
                // The definition is stored under the name it parsed with. A null parse result is
                // returned without being cached.
                cardDefinitions[definition.name] = definition
            }
            return definition
        }
        // With refreshCache set, or on any failure other than VoidResult, null is returned at
        // once. Only a VoidResult without refreshCache shows the retry dialog.
        if (refreshCache || result !is VoidResult) {
            return null
        }

        // Try again or cancel
        return suspendCoroutine { continuation ->
            MessageQueue.showDialogRes(
                title = R.string.timeout_card_definition_title,
                text = R.string.timeout_card_definition_message,
                positiveText = R.string.yes_text,
                positiveAction = {
                    GlobalScope.launch { continuation.resume(getCardDefinition(definitionName, refreshCache)) }
                },
                negativeText = R.string.no_text,
                negativeAction = { continuation.resume(null) },
                cancelAction = { continuation.resume(null) }
            )
        }
    }

    fun loadCardDefinitions(definitions: JSONArray) {
        // The cache is emptied before parsing. A JSONException stops the loop and keeps the
        // definitions parsed before the bad entry. Entries that parse to null are skipped.
        cardDefinitions.clear()
        try {
            for (i in 0 until definitions.length()) {
                val json = definitions.getJSONObject(i)
                val def = CardDefinition.parse(json)
                if (def != null) {
                    cardDefinitions[def.name] = def
                }
            }
        } catch (e: JSONException) {
            AppLog.error(e.message, e)
        }
    }

    /**
     * Mark the given cards as seen.
     * @param todoCards The cards to mark as seen.
     */
    fun markCardsSeen(vararg todoCards: Card) {
        for (card in todoCards) {
            // Here a true isHighlighted goes with a seen card, as it does in parseCards.
            card.isHighlighted = true
            // Add the id to the about-to-be-saved list.
            if (!seenCardIds.contains(card.id)) {
                seenCardIds.add(card.id)
            }
        }
        // Keep only the last 100 seen cards.
        while (seenCardIds.size > 100) {
            seenCardIds.removeAt(0)
        }
        // Saved space-separated, the format loadSeenCardIds reads back.
        SecurePreferences
            .edit()
            .putString("com.prilavik.one.CardManager.SEEN_CARD_IDS", seenCardIds.joinToString(" "))
            .apply()
    }

    /**
     * Called with the mutex held. The same map is reposted with postValue, so mediators update on
     * a later main-thread pass. Listeners get offset 1.
     */
    private fun removeCard(card: Card?) {
        val pool = cardPool.value ?: return
        if (card != null) {
            val id = card.id
            // Remove from pool.
            pool.remove(id)

            cardPool.postValue(pool)

            // Send remove event to all listeners
            for (it in removeListeners.values) {
                it.invoke(id, 1)
            }
        }
    }

    /**
     * Takes the mutex before looking the card up; an unknown id does nothing.
     */
    private fun removeCardAsync(id: Int): Job = GlobalScope.launch {
        mutex.withLock {
            removeCard(getCard(id))
        }
    }

    fun purgeCards() {
        GlobalScope.launch {
            // Clears under the mutex so the clear cannot interleave with other code holding the
            // same lock.
            mutex.withLock { cardPool.value?.clear() }
        }
    }

    fun removeCard(cardId: Int, showUndo: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            val card = getCard(cardId)
            // Returns when the card is already selected, which means its removal is under way. It
            // also returns when both the card and the selection are null.
            if (card === selectedCard.value) return@launch
            selectedCard.value = card
            selectedCard.value?.let { removed ->
                if (showUndo) {
                    // Offset 0 tells listeners the card is only hidden and is still in the pool.
                    removeListeners.values.forEach { it(removed.id, 0) }
                    // The card is only deleted once the snackbar goes away without an undo
                    MessageQueue.showSnackbarRes(R.string.snack_successfully_dismissed, 3000, {
                        // The first callback removes the card from the pool and sends the
                        // dismissal to the server. The second only clears the selection, which
                        // shows the card again.
                        removeCardAsync(removed.id)
                        // The identity check keeps a card selected later from being cleared.
                        if (selectedCard.value === removed) {
                            selectedCard.value = null
                        }
                        dismissCard(cardId)
                    }, R.string.snack_undo_dismissal, {
                        if (selectedCard.value === removed) {
                            selectedCard.value = null
                        }
                    })
                } else {
                    removeCardAsync(removed.id)
                    selectedCard.postValue(null)
                }
                (PrilavikOne.instance.getSystemService("notification") as NotificationManager).cancel(removed.id)
            }
        }
    }

    private fun dismissCard(cardId: Int) = GlobalScope.launch {
        val url = "cards/dismiss/$cardId"

        // When foreground work is not allowed and offline mode is on, the dismissal is queued in
        // ActionDao. Otherwise it is posted at once. Both paths send the JSON string true as the
        // body.
        if (!PrilavikOne.isForegroundAllowed && TenantSettings.offlineEnabled.value == true) {
            // The relative path is stored, as the replay posts it through HttpHelper like any
            // other queued action.
            ActionDao().insert(cardId, url, "\"true\"")
            return@launch
        }

        HttpHelper.post(url, "\"true\"")
    }

    private fun loadSeenCardIds() : MutableList<Int> {
        val raw = SecurePreferences.getString("com.prilavik.one.CardManager.SEEN_CARD_IDS", null) ?: return ArrayList()
        // Empty tokens are dropped, so a blank string gives an empty list.
        return raw.split(" ").filter { it.isNotEmpty() }.map { it.toInt() }.toMutableList()
    }

    fun searchCards(query: String) {
        GlobalScope.launch {
            // isRefreshing is cast to MutableLiveData so this object can post to state it
            // exposes as read-only; postValue is used because this coroutine is not on the main
            // thread.
            val stateValue = isRefreshing as MutableLiveData<Boolean>
            stateValue.postValue(true)
            val result = withContext(Dispatchers.Default) {
                HttpHelper.get("/cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0")
            }
            val cardIds = searchResults as MutableLiveData<List<Card>>
            when (result) {
                is VoidResult -> {
                    // On a timeout the results stay unchanged, and the dialog's Yes runs the same
                    // search again.
                    MessageQueue.showDialogRes(
                        R.string.error_search_timeout,
                        R.string.error_search_timeout_retry,
                        R.string.yes_text,
                        {
                            searchCards(query)
                        },
                        R.string.no_text
                    )
                    stateValue.postValue(false)
                }
                is JsonObjectResult -> {
                    // A JSON parse failure posts null instead of a list.
                    cardIds.postValue(parseSearchResults(result.data))
                    stateValue.postValue(false)
                }
                else -> {
                    // Any other result posts an empty list.
                    cardIds.postValue(listOf())
                    stateValue.postValue(false)
                }
            }
        }
    }

    /**
     * Sets the value directly, so it has to be called on the main thread.
     */
    fun clearSearchResults() {
        (searchResults as MutableLiveData<List<Card>>).value = null
    }

    /**
     * The isSeen default is evaluated on each call and is true only when no seen ids are recorded
     * yet, so the first load marks every card seen. The whole parse holds the mutex, and addToPool
     * switches to the main thread for each card.
     */
    @WorkerThread
    private suspend fun parseCards(
        json: JSONObject,
        isSeen: Boolean = seenCardIds.isEmpty()
    ): MutableList<Int>? = mutex.withLock {
        try {
            val cardsJson = json.getJSONArray("List")

            var ids = ArrayList<Int>()
            for (i in 0 until cardsJson.length()) {
                val cardNode = cardsJson.getJSONObject(i)
                val card = Card.create(cardNode) ?: continue
                addToPool(card)
                ids.add(card.id)

                // Mark todo cards read
                if (isSeen) {
                    seenCardIds.add(card.id)
                }
                // With isSeen true, every card in this load ends up highlighted.
                card.isHighlighted = seenCardIds.contains(card.id)
            }

            // Ids come back in server order. A JSON error partway through returns null, but cards
            // already parsed stay in the pool.
            ids
        } catch (e: JSONException) {
            AppLog.error("Could not parse cards.", e)
            null
        }
    }

    @WorkerThread
    private suspend fun parseSearchResults(
        json: JSONObject
    ): List<Card>? {
        return try {
            val cards = mutableListOf<Card>()

            // A count of 0 returns an empty list without reading List. A missing Count throws, and
            // the method returns null.
            if (json.getInt("Count") == 0) {
                // No results
                return cards
            }

            // Create cards
            val list = json.getJSONArray("List")

            for (i in 0 until list.length()) {
                val cardInfo = list.getJSONObject(i)
                // optInt gives 0 when Id is missing.
                val cardId = cardInfo.optInt("Id")
                // A pooled card is reused, so search results share objects with the stream lists.
                // Cards created here are not added to the pool.
                var card = getCard(cardId)
                if (card == null) {
                    card = Card.create(cardInfo, false)
                }
                card?.let {
                    it.isHighlighted = seenCardIds.contains(cardId)
                    cards.add(it)
                }
            }

            cards
        } catch (e: JSONException) {
            AppLog.error("Couldn't parse search results", e)
            null
        }
    }
}
