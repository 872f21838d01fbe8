/*
 * Fetches an app definition over HTTP in a coroutine and reports progress as a pair of status and
 * definition on one LiveData. Every call returns that same object, so a repeated load sends
 * LOADING and then its outcome to observers that already hold it.
 */
package com.prilavik.one.microapp.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.VoidResult
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException

class MicroAppRepository(private val scope: CoroutineScope) : CoroutineScope by scope {
    enum class LoadStatus { LOADING, DONE, ERROR, TIMEOUT, PARSER_ERROR }
    private val result = MutableLiveData<Pair<LoadStatus, AppDefinition?>>()
    fun loadMicroApp(appId: String, definitionId: Int?): LiveData<Pair<LoadStatus, AppDefinition?>> {
        // This is set synchronously so observers see LOADING before the request starts; setting a
        // value from the coroutine below also needs a scope on the main thread.
        result.value = Pair(LoadStatus.LOADING, null)
        launch {
            when (val apiResult = HttpHelper.get("app/definition/" + definitionId + "/" + SystemUtils.languageTag + "/" + 1)) {
                is JsonObjectResult -> {
                    var definition: AppDefinition? = null
                    try {
                        definition = AppDefinition.create(apiResult.data, appId)
                    } catch (e: JSONException) {
                        AppLog.error("Result could not be parsed to JSON.", e)
                    }
                    // The definition stays null when parsing threw, which maps to PARSER_ERROR.
                    result.value = Pair(if (definition == null) LoadStatus.PARSER_ERROR else LoadStatus.DONE, definition)
                }
                is VoidResult -> result.value = Pair(LoadStatus.TIMEOUT, null)
                else -> result.value = Pair(LoadStatus.ERROR, null)
            }
        }
        return result
    }
}
