/*
 * Loads the current user's backend systems over HTTP and holds them, with the hub-connection flag
 * and API level, in process-wide state. loadSystems refills the shared list that systemsCopy
 * snapshots and updateSystem patches. On a failed, non-silent request it can ask the user whether
 * to retry, calling itself again.
 */
package com.prilavik.one.utils

import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.VoidResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object SystemsDelegate {
    private val systems = mutableListOf<BackendSystem>()

    /**
     * A new list is built on each read, so callers can iterate while loadSystems clears and
     * refills; the elements are the same objects as in the stored list.
     */
    val systemsCopy: List<BackendSystem>
        get() = systems.toList()

    var isSuccessfullyConnected: Boolean = false
        private set
    var apiLevel: Int = 0
        private set
    /**
     * Returns false when the response is not a JSON object or its top-level fields fail to parse;
     * single bad endpoint entries do not affect the result.
     */
    suspend fun loadSystems(silent: Boolean = false) : Boolean {
        return GlobalScope.async {
            var ret = true
            val result = HttpHelper.get(
                "endpoint/forUser",
                silent = silent
            )
            if (result is JsonObjectResult) {
                try {
                    this@SystemsDelegate.isSuccessfullyConnected =
                        result.data.getBoolean("SuccessfullyConnectedToHub")
                    this@SystemsDelegate.apiLevel = result.data.getInt("ApiLevel")
                    val jsonArray = result.data.getJSONArray("Endpoints")
                    systems.clear()
                    for (i in 0 until jsonArray.length()) {
                        // A malformed entry is logged and skipped so the remaining entries still
                        // load.
                        try {
                            val jsonObject = jsonArray.getJSONObject(i)
                            systems.add(BackendSystem.parseBackendSystem(jsonObject))
                        } catch (ex: JSONException) {
                            AppLog.error("Error while trying to parse System.", ex)
                        }

                    }
                } catch (ex: JSONException) {
                    ret = false
                    AppLog.error("Error while trying to parse systems", ex)
                }

            }else{
                ret = false
                // Only a VoidResult on a non-silent call opens the retry dialog. The coroutine
                // waits until a button resumes it: yes reruns loadSystems and passes on its
                // result, while no or dismissal gives true. Returning here skips the toast below.
                if(!silent && result is VoidResult){
                    //Didn't succeed in connecting to the server, try again?
                    return@async suspendCoroutine<Boolean> { con -> MessageQueue.showDialogRes(R.string.error_systems_load_timeout, R.string.error_systems_load_timeout_message, R.string.yes_text, { GlobalScope.launch { con.resume(loadSystems(silent)) } }, R.string.no_text, { con.resume(true) }) { con.resume(true) } }
                }
            }

            // A null tenant setting counts as not hidden, so the toast shows unless the setting is
            // explicitly true.
            if (!ret && TenantSettings.hideSystemsLoadingFailure.value != true && !silent) {
                MessageQueue.showToastRes(R.string.system_get_error)
            }
            ret
        }.await()
    }

    fun updateSystem(system: BackendSystem) {
        // Matches on systemName and takes the first hit; with no match nothing changes. The shared
        // elements mean the stored system itself is updated.
        val s = systemsCopy.firstOrNull{ other -> system.systemName == other.systemName }

        if (s != null) {
            s.credentialState = system.credentialState
            s.imagePath = system.imagePath
        }
    }
}
