/*
 * Fetches startup data and applies it to tenant settings and user data, returning whether that
 * succeeded. With retryIfTimeout true, a VoidResult falls to the else branch and returns false.
 * With it false, a VoidResult makes the call suspend until the user answers a retry dialog.
 */
package com.prilavik.one.auth.dataaccess

import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.VoidResult
import com.prilavik.one.utils.SystemUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

suspend fun refreshStartupData(retryIfTimeout: Boolean = true): Boolean {
    val response = HttpHelper.get("app/startup/?deviceType=1&language=${SystemUtils.languageTag}", silent = retryIfTimeout)
    if(!retryIfTimeout && response is VoidResult) {
        // Each dialog action resumes the continuation once. Yes resumes with the result of a fresh
        // request using the same flag, so retries chain until a response arrives or the user
        // declines.
        return suspendCoroutine { cont ->
            MessageQueue.showDialogRes(
                R.string.error_startup_timeout,
                R.string.error_startup_timeout_message,
                R.string.yes_text,
                { GlobalScope.launch { cont.resume(refreshStartupData(retryIfTimeout)) } },
                R.string.no_text,
                { cont.resume(false) },
                cancelAction = { cont.resume(false) }
            )
        }
    } else when (response) {
        is JsonObjectResult -> {
            TenantSettings.applyStartupData(response.data)
            // The settings are posted to the main thread; yielding lets them land before a caller
            // on the main thread reads them.
            yield()
            withContext(Dispatchers.Main) {
                // UserInfo must be present; org.json's getJSONObject throws JSONException
                // otherwise, and the exception propagates to the caller.
                UserData.loadFromJson(response.data.getJSONObject("UserInfo"))
            }
            return true
        }
        else -> return false
    }
}
