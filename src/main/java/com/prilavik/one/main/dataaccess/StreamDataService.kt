/*
 * Refreshes the card stream: queued card actions are posted to the server first, then card
 * definitions and stream data are fetched concurrently through HttpHelper, and the stream JSON
 * goes to a callback only when both succeed. Two SecondLevelCache implementations back those
 * requests: the stream call stores data through CardDao, and the definitions call stores it
 * through ApplicationDataDao keyed by URL. If either request yields a VoidResult, the user is
 * asked whether to retry, and a retry reuses the result that already succeeded. All work runs in
 * GlobalScope, so callers get no handle to cancel it.
 */
package com.prilavik.one.main.dataaccess

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.data.dal.ApplicationDataDao
import com.prilavik.one.data.dal.CardDao
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.ArrayResult
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.Result
import com.prilavik.one.http.VoidResult
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object StreamDataService {

    class LocalDataSource : HttpHelper.SecondLevelCache {

        /**
         * The url is not passed on, so every key reads the same CardDao data. Any exception is
         * logged and turned into a cache miss (null).
         */
        override fun get(url: String): String? {
            return try {
                CardDao().loadCards()
            } catch (e: Exception) {
                AppLog.error(e.message, e)
                null
            }
        }

        /**
         * Storage errors are logged and swallowed, so a failed write never fails the HTTP request
         * it belongs to.
         */
        override fun put(url: String, data: String) {
            try {
                CardDao().saveCards(data)
            } catch (e: Exception) {
                AppLog.error(e.message, e)
            }
        }
    }

    class RemoteDataSource : HttpHelper.SecondLevelCache {

        /**
         * Keyed by url. A read failure becomes a null miss, as in LocalDataSource.
         */
        override fun get(url: String): String? {
            return try {
                ApplicationDataDao().load(url)
            } catch (e: Exception) {
                AppLog.error(e.message, e)
                null
            }
        }

        override fun put(url: String, data: String) {
            try {
                ApplicationDataDao().save(url, data)
            } catch (e: Exception) {
                AppLog.error(e.message, e)
            }
        }
    }

    private val localSource = LocalDataSource()
    private val remoteSource = RemoteDataSource()

    /**
     * Returns true at once, before any work is done. The callback runs on a background coroutine
     * and only on success. It is not called on failure or when the user declines a retry.
     */
    fun refresh(completeCallback: (JSONObject) -> Unit): Boolean {
        GlobalScope.launch {
            pushPendingCardActions()
            // Requests are made silent when the app may not come to the foreground.
            val background = !PrilavikOne.isForegroundAllowed
            loadStreamData(background)?.let { completeCallback(it) }
        }
        return true
    }

    suspend fun pushPendingCardActions() {
        try {
            // If this flag is false, the action queue is left untouched for a later refresh.
            if (PrilavikOne.isForegroundAllowed) {
                val dao = ActionDao()
                val completedActionIds = mutableListOf<Int>()
                for (action in dao.getAll()) {
                    // A missing field gives optString's empty string, and that parses to false.
                    // Malformed JSON also counts as not a task.
                    val isTask = try {
                        JSONObject(action.action).optString("IsTask").toBoolean()
                    } catch (e: Exception) {
                        false
                    }

                    HttpHelper.post(
                        action.url,
                        action.action
                    ).response?.let {
                        // Actions with a null or unsuccessful response stay queued and are posted
                        // again on the next call.
                        if (it.isSuccessful) {
                            completedActionIds += action.id
                            if (isTask) {
                                CardRepository.reloadCard(action.id, false)
                            }
                        }
                    }
                }
                // Deletion happens once, after the loop. If it fails, the error is only logged and
                // the same actions are resent later.
                if (completedActionIds.size > 0) {
                    try {
                        dao.deleteByIds(completedActionIds)
                    } catch (e: Exception) {
                        AppLog.error(e.message, e)
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.error(e.message, e)
        }
    }

    private suspend fun loadStreamData(
        background: Boolean,
        streamData: Result<*>? = null,
        cardDefinition: Result<*>? = null
    ): JSONObject? {
        // Only results not already of the expected type are requested. On the first call both are
        // null, so both calls start. On a retry where the stream was a JsonObjectResult, only the
        // definitions are fetched again.
        val deferredCardDefinition =
            if (cardDefinition !is ArrayResult) launchCardDefinitionsCall(background)
            else null
        val deferredStreamData =
            if (streamData !is JsonObjectResult) launchCardStreamCall(background)
            else null

        // Both calls have started before either await, so they run in parallel.
        val streamResult = deferredStreamData?.await() ?: streamData
        val cardResult = deferredCardDefinition?.await() ?: cardDefinition

        return when {
            // A request failed: ask the user whether to retry, keeping the results that already arrived
            streamResult is VoidResult || cardResult is VoidResult ->
                suspendCoroutine<JSONObject?> {
                    MessageQueue.showDialogRes(
                        R.string.error_stream_load_timeout, R.string.error_stream_load_timeout_message,
                        R.string.yes_text, {
                        GlobalScope.launch {
                            // The retry calls this method again, so it can prompt again. Its final
                            // value resumes the suspended caller.
                            it.resume(loadStreamData(background, streamResult, cardResult))
                        }
                    }, R.string.no_text, { it.resume(null) },
                        cancelAction = { it.resume(null) })
                }

            streamResult is JsonObjectResult && cardResult is ArrayResult -> {
                // The badge is cleared only when the stream came from the network, not from the
                // local cache.
                if (!streamResult.isFromCache)
                    ShortcutBadger.removeCount(PrilavikOne.instance)
                streamResult.data
            }

            else -> null
        }
    }

    private fun launchCardDefinitionsCall(background: Boolean) =
        GlobalScope.async {
            val url = "app/cards?language=${SystemUtils.language}&count=${cardsCount}"
            return@async HttpHelper.get(
                url,
                silent = background,
                cache = remoteSource
            ).apply {
                // The definitions are handed to CardRepository as a side effect, before the
                // awaiting code sees the result.
                if (this is ArrayResult) {
                    CardRepository.loadCardDefinitions(this.data)
                }
            }
        }

    private fun launchCardStreamCall(background: Boolean) =
        GlobalScope.async {
            val url = "cards/sync/?language=${SystemUtils.language}&count=${cardsCount}"
            return@async HttpHelper.get(
                url,
                silent = background,
                cache = localSource
            )
        }
}
