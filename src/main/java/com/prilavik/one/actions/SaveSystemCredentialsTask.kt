/*
 * Sends a username, password, system id and language to the credential endpoint while the activity
 * shows a progress indicator, then reports the outcome by toast. On a "Success" response it marks
 * the matching system's credentials as saved and valid and returns true; otherwise it shows the
 * server's Message or a default text and returns false.
 */
package com.prilavik.one.actions

import com.prilavik.one.R
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.utils.SystemUtils
import com.prilavik.one.utils.SystemsDelegate
import org.json.JSONObject

suspend fun saveSystemCredentials(
    context: PrilavikActivity,
    username: String,
    password: String,
    systemId: String
): Boolean {
    context.showProgress(
        context.getString(
            R.string.system_login_attempt
        )
    )
    val payload = JSONObject().apply {
        put("username", username)
        put("password", password)
        put("systemId", systemId)
        put("language", SystemUtils.languageTag)
    }
    val res = HttpHelper.post(
        "credential/setcredentials",
        payload
    )
    context.dismissProgress()
    var message: String? = null
    if (res is JsonObjectResult) {
        val success = res.data.optBoolean("Success")
        if (success) {
            // Matched by systemName equal to systemId; with no match nothing is updated, but it
            // still counts as success.
            SystemsDelegate.systemsCopy.firstOrNull { it.systemName == systemId }
                ?.credentialState = "LogonSavedAndValid"
            MessageQueue.showToastRes(R.string.system_save_success)
            return success
        }
        message = res.data.optString("Message")
    }
    // Non-JSON responses or a blank Message fall back to the default text.
    if (message.isNullOrBlank()) {
        message = context.getString(R.string.system_save_unsuccessful)
    }
    MessageQueue.showToast(message)
    return false
}
