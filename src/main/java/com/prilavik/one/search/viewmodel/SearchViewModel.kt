/*
 * Holds search state for the fragment: the query text, derived flags, filtered card results and
 * the channel list. Card results come from the shared CardRepository and are recomputed whenever
 * either the results or the selected card changes. canSearch is true only for a non-empty query
 * while no refresh is running. Channels are loaded at construction in a main-dispatcher coroutine
 * scope; onCleared cancels that scope's job and clears the repository's search results.
 */
package com.prilavik.one.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.channel.ChannelRepository
import com.prilavik.one.data.Card
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.messages.NetworkResource
import com.prilavik.one.messages.NetworkStatus
import com.prilavik.one.profile.model.ChannelProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class SearchViewModel : ViewModel() {

    private val cards: LiveData<List<Card>> = CardRepository.searchResults
    val searchResults: LiveData<List<Card>>
    val searchActive: LiveData<Boolean> = CardRepository.isRefreshing
    private val notSearchActive: LiveData<Boolean> = Transformations.map(searchActive) {
        it != true
    }
    val query = MutableLiveData<String>()
    /**
     * For example, query "ab" during a refresh gives false, and the same query once the refresh
     * ends gives true.
     */
    val canSearch: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(query) { query2 -> computeCanSearch(this, query2, searchActive.value) }
        addSource(searchActive) { isSearchActive ->
            computeCanSearch(this, query.value, isSearchActive)
        }
    }

    /**
     * The cast holds because init assigns a MediatorLiveData. Null input clears the target only if
     * it is not already null, which avoids a redundant emission.
     */
    private fun filterOutCard(cards: List<Card>?, selected: Card?) {

        val target = searchResults as MutableLiveData<List<Card>>

        if(cards == null) {
            if(target.value != null) {
                target.value = null
            }
            return
        }

        val filtered = selected?.let {sel ->
            cards.filter {
                // Identity comparison, so an equal but distinct card object stays in the results.
                it !== sel //The selected card is left out of the search results
            }
        } ?: cards

        target.value = filtered
    }

    private fun computeCanSearch(
        canSearch: MutableLiveData<Boolean>,
        query: String?,
        isSearchActive: Boolean?
    ) {
        // A blank query such as "  " counts as searchable here, but submitQuery ignores it.
        canSearch.value = query != null && query.isNotEmpty() && isSearchActive != true
    }

    private val localSearchActiveMutable = MutableLiveData<Boolean>()
    private val localSearchActiveData: LiveData<Boolean>

    /**
     * Runs after the property initializers above, so cards is already set; local search starts out
     * active.
     */
    init {
        searchResults =
            MediatorLiveData<List<Card>>().apply {
                addSource(cards) { filterOutCard( it, CardRepository.selectedCard.value) }
                addSource(CardRepository.selectedCard) { filterOutCard( cards.value, it) }
            }

        localSearchActiveMutable.value = true
        localSearchActiveData = localSearchActiveMutable
    }

    val localSearchActive: LiveData<Boolean> get() = localSearchActiveData



    private val repository = ChannelRepository()
    private val job: Job
    private val scope: CoroutineScope
    private val channelData: LiveData<NetworkResource<List<ChannelProfile>>>
    val channelItems: LiveData<List<ChannelProfile>>
    val channelLoading: LiveData<Boolean>

    fun setLocalSearchActive(active: Boolean) {
        localSearchActiveMutable.value = active
    }

    /**
     * Returns null when there is no query and Unit otherwise, including for a blank query, which
     * triggers no search.
     */
    fun submitQuery(): Unit? {

        val query = this.query.value ?: return null

        if (!query.isBlank()) {
            CardRepository.searchCards(query)
            localSearchActiveMutable.value = false //Control has moved to the cards-list
        }

        return Unit
    }

    init {
        job = Job()
        // Cancelling job in onCleared stops the channel load started in this scope.
        scope = CoroutineScope(Dispatchers.Main + job)

        channelData = repository.loadChannels(scope)

        // Items are null whenever the resource carries no data; the fragment skips those.
        channelItems = Transformations.map(channelData) { input: NetworkResource<List<ChannelProfile>> -> input.data }
        channelLoading = Transformations.map(
            channelData
        ) { input: NetworkResource<List<ChannelProfile>> -> input.status == NetworkStatus.LOADING }
    }


    override fun onCleared() {
        super.onCleared()
        CardRepository.clearSearchResults()
        job.cancel()
    }
}
