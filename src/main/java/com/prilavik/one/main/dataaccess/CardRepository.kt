package com.prilavik.one.main.dataaccess

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.data.Card
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.Result
import com.prilavik.one.http.VoidResult
import com.prilavik.one.utils.SecurePreferences
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CardRepository {

    private object CardsLiveDataSupplier : () -> MutableLiveData<List<Card>> {

        override fun invoke(): MutableLiveData<List<Card>> {
            return MutableLiveData<List<Card>>()
        }
    }

    fun startSearch(query: String) {
        GlobalScope.launch {
            // isRefreshing() is cast to MutableLiveData so this object can post to state it
            // exposes as read-only; postValue is used because this coroutine is not on the main
            // thread.
            val stateValue = isRefreshing() as MutableLiveData<Boolean>
            stateValue.postValue(true)
            val result = withContext(Dispatchers.Default) {
                // The query is URL-encoded so spaces, '&' or '?' in it cannot break the query
                // string; results are capped at 25 from offset 0.
                HttpHelper.instance.get("/cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0")
            }
            val cardIds = getSearchResults() as MutableLiveData<List<Card>>
            when (result) {
                is VoidResult -> {
                    MessageQueue.showDialogRes(
                        R.string.error_search_timeout,
                        R.string.error_search_timeout_retry,
                        R.string.yes_text,
                        {
                            startSearch(query)
                        },
                        R.string.no_text
                    )
                    // The refreshing flag is cleared on every branch, including the retry dialog,
                    // so the indicator never stays on after a failed request.
                    stateValue.postValue(false)
                }
                is JsonObjectResult -> {
                    cardIds.postValue(parseSearchResults(result.jsonObject))
                    stateValue.postValue(false)
                }
                else -> {
                    // Any other result replaces the previous results with an empty list rather
                    // than leaving stale cards visible.
                    cardIds.postValue(listOf())
                    stateValue.postValue(false)
                }
            }
        }
    }

    class HubInstance : InstanceBase() {

        private inner class HubRefreshLambda : (JSONObject) -> Unit {

            override fun invoke(cardData: JSONObject) {
                launchRefresh(cardData)
            }

            private fun launchRefresh(cardData: JSONObject) {
                GlobalScope.launch {
                    val cards = parseCards(cardData)
                    // Only a successful parse replaces the card ids and stamps the refresh time;
                    // on a null parse the old list and timestamp stay.
                    if (cards != null) {
                        // LiveData.value may only be set on the main thread, so the parse runs off
                        // it and the assignment switches back.
                        withContext(Dispatchers.Main) {
                            getCardIds().value = cards
                        }
                        SecurePreferences.instance.edit().putLong("com.prilavik.one.HUB_REFRESH_TIME", System.currentTimeMillis()).apply()
                    }
                    // The state reaches DONE even when parsing fails, so a loading state cannot
                    // get stuck.
                    withContext(Dispatchers.Main) {
                        getStateData().value = LoadState.DONE
                    }
                }
            }
        }
    }

    class ProfileInstance : InstanceBase() {

        private suspend fun refreshProfile(profileResult: Result) {
            // The cast throws ClassCastException unless the caller has already checked for a
            // JsonObjectResult.
            val cards = parseCards((profileResult as JsonObjectResult).jsonObject)
            if (cards != null) {
                getCardIds().value = cards
            }
            getStateData().value = LoadState.DONE
        }
    }

    class SearchInstanceImpl : InstanceBase() {

        private suspend fun applySearch(searchResult: Result) {
            val cards = parseCards((searchResult as JsonObjectResult).jsonObject)
            if (cards != null) {
                getCardIds().value = cards
            }
            getStateData().value = LoadState.DONE
        }
    }

    abstract class InstanceBase {

        private class ProfileObserver(private val liveData: MediatorLiveData<*>, private val instance: InstanceBase) :
            Observer<Card?> {
            override fun onChanged(t: Card?) {
                // Each observer passes its own new value and reads the other three inputs from
                // their current values, so any change rebuilds the merged result from all of them.
                instance.dispatchUpdate(liveData as MutableLiveData<in Any?>, instance.getCardIds().value, t?.id, cardPool.value)
            }
        }

        private class CardsListObserver(private val liveData: MediatorLiveData<*>, private val instance: InstanceBase) :
            Observer<List<Card>> {
            override fun onChanged(t: List<Card>?) {
                instance.dispatchUpdate(liveData as MutableLiveData<in Any?>, t, getSelectedCard().value?.id, cardPool.value)
            }
        }

        private class FiltersMapObserver(private val liveData: MediatorLiveData<*>, private val instance: InstanceBase) :
            Observer<Map<*, *>?> {
            override fun onChanged(t: Map<*, *>?) {
                onFiltersChanged(t)
            }

            private fun onFiltersChanged(t: Map<*, *>?) {
                instance.dispatchUpdate(liveData as MutableLiveData<in Any?>, instance.getCardIds().value,
                    getSelectedCard().value?.id, t)
            }
        }
    }
}
