package com.prilavik.one.notificationcenter.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.notificationcenter.NotificationCenterMessage
import com.prilavik.one.notificationcenter.NotificationCenterResponse
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.map
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * Loads the notification center from GET notifications. With a sync token the server sends only
 * what came after it, and those messages go in front of the ones already loaded; reset starts
 * over without a token.
 */
object NotificationCenterService {

    /**
     * Only the main thread writes this, through the value setter.
     */
    private val _response = MutableLiveData<NotificationCenterResponse>()
    val response: LiveData<NotificationCenterResponse> = _response

    /** Runs on the main thread; true when the server answered with a list. Observers are told either way. */
    suspend fun getNotifications(reset: Boolean): Boolean {
        // A reset drops both the held list and its token, so the server sends everything again.
        val current = if (reset) null else _response.value
        val token = current?.syncToken
        // The token is URL-encoded because it goes into the query string as is.
        val path = if (token == null) "notifications" else "notifications?syncToken=${URLEncoder.encode(token, "UTF-8")}"
        val result = HttpHelper.get(path)
        if (result !is JsonObjectResult) {
            // Told again, so a view waiting for this load stops its progress indicator.
            _response.value = _response.value
            return false
        }
        val json = result.data
        // A missing Messages array means nothing new arrived.
        val messages = json.optJSONArray("Messages")?.map { NotificationCenterMessage.fromJson(it) } ?: emptyList()
        NotificationCenterState.setUnread(json.optInt("Unread") > 0)
        // The old token is kept when the answer carries none. New messages go in front, so the
        // list stays newest first.
        _response.value = NotificationCenterResponse(
            JsonUtils.getString(json, "SyncToken") ?: token,
            messages + (current?.notificationCenterMessages ?: emptyList())
        )
        return true
    }

    /** Loads what came since the last load, for example after a push message. */
    fun refresh() = GlobalScope.launch(Dispatchers.Main) {
        getNotifications(false)
    }
}
