package com.prilavik.one.chat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.chat.dataaccess.PrilavikChatService
import com.prilavik.one.chat.model.ChatActor
import com.prilavik.one.chat.model.SelectedChatActor
import com.prilavik.one.chat.model.PrilavikConversation
import com.prilavik.one.common.dataaccess.UserData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONException
import java.io.UnsupportedEncodingException

class CreateConversationViewModel() : ViewModel() {

    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    private val actorsLiveData: MutableLiveData<List<SelectedChatActor>> = MutableLiveData()
    val actors: LiveData<List<SelectedChatActor>>
        get() = actorsLiveData
    /**
     * Current search results held by the chat service.
     */
    val searchResults: List<ChatActor>
        get() = PrilavikChatService.actorsLiveData.value ?: listOf()

    private val pendingSearchTerms = mutableListOf<String>()
    private val searchedTerms = mutableListOf<String>()

    fun clearActors() {
        val valueGet = actorsLiveData.value
        val listGet = valueGet?.toMutableList() ?: mutableListOf()
        listGet.clear()
        actorsLiveData.value = listGet
    }

    fun addActor(actorToAdd: SelectedChatActor) {
        val valueGet = actorsLiveData.value
        val listGet = valueGet?.toMutableList() ?: mutableListOf()
        listGet.add(actorToAdd)
        actorsLiveData.value = listGet
    }

    fun addActors(actorsToAdd: List<SelectedChatActor>) {
        val valueGet = actorsLiveData.value
        val listGet = valueGet?.toMutableList() ?: mutableListOf()
        listGet.addAll(actorsToAdd)
        actorsLiveData.value = listGet
    }

    fun removeActor(actorToRemove: SelectedChatActor) {
        val valueGet = actorsLiveData.value
        val listGet = valueGet?.toMutableList() ?: mutableListOf()
        // Works on a copy so the list already held by observers is never mutated. If the actor is
        // absent, an unchanged copy is set.
        actorsLiveData.value = listGet.minus(actorToRemove)
    }

    fun removeActorById(userId: Long) {
        val valueGet = actorsLiveData.value
        val listGet = valueGet?.toMutableList() ?: mutableListOf()
        val actor = listGet.firstOrNull { it.actor.id == userId }
        // Nothing is set when no actor has this id, so observers get no update.
        actor?.let {
            actorsLiveData.value = listGet.minus(actor)
        }
    }

    fun isActorSelected(userId: Long): Boolean {
        val listGet = actorsLiveData.value ?: return false
        val item = listGet.firstOrNull { it.actor.id == userId }
        // An actor present in the list but not userSelected counts as not selected.
        return item?.isUserSelected ?: false
    }

    /**
     * Searches for a set of [ChatActor] matching the search term.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun searchChatActors(searchTxt: String): List<ChatActor> {
        val result = PrilavikChatService.searchChatActors(searchTxt)
        // The contains check keeps searchedTerms free of duplicates so repeated searches do not
        // grow it.
        if (!searchedTerms.contains(searchTxt)) {
            searchedTerms.add(searchTxt)
        }
        return result
    }

    /**
     * Searches for a set of [ChatActor] matching the search term.
     * The search waits 750 ms and only runs for the latest pending term
     * that has not been searched yet.
     *
     * Search results are returned when search operation is successful and
     * returns null if no new search is required.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun searchDelayedChatActors(searchTxt: String): List<ChatActor>? {
        //Only perform search on at least 3 characters
        if (searchTxt.length < 3) return null
        pendingSearchTerms.add(searchTxt)
        delay(750)
        // Each call queues one term and then removes the oldest once its wait ends. A search runs
        // only if the queue is empty after that removal and the term was never searched. For
        // example, if "abc" and then "abcd" arrive within 750 ms, the "abc" call finds "abcd"
        // still queued and returns null. The "abcd" call then empties the queue and searches.
        val newSearchTxt = synchronized(this) {
            if (pendingSearchTerms.size > 0) {
                val returnTxt = pendingSearchTerms.removeAt(0)
                if (pendingSearchTerms.size > 0 || searchedTerms.contains(returnTxt)) {
                    null
                } else returnTxt
            } else null
        } ?: return null

        val result = PrilavikChatService.searchChatActors(newSearchTxt)
        // Record the term so a later identical term returns null instead of searching again.
        searchedTerms.add(newSearchTxt)
        return result
    }

    @Throws(JSONException::class)
    suspend fun createConversation(friendlyName: String? = null): Long =
            PrilavikChatService.createConversation(PrilavikConversation(friendlyName, actorsLiveData.value?.filter { it.isSelected && (UserData.oneUserId == null || it.actor.id != UserData.oneUserId) }?.map { it.actor.id } ?: listOf(), true, 1))

    @Throws(JSONException::class)
    suspend fun createConversationWithTopic(friendlyName: String): Long =
            PrilavikChatService.createConversation(PrilavikConversation(friendlyName, actorsLiveData.value?.filter { it.isSelected && (UserData.oneUserId == null || it.actor.id != UserData.oneUserId) }?.map { it.actor.id } ?: listOf(), true, 1))

    /**
     * Adds actors to an existing conversation which ID is specified in parameter.
     */
    suspend fun addActorsToConversation(conversationId: Long): Boolean =
            PrilavikChatService.inviteMembers(conversationId, actorsLiveData.value?.filter { it.isSelected && it.isUserSelected }?.map { it.actor.id }
                    ?: listOf())

    fun hasPendingSearches(): Boolean =
            pendingSearchTerms.isNotEmpty()

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job cancels every coroutine started in scope once the ViewModel is
        // cleared.
        job.cancel()
    }
}
