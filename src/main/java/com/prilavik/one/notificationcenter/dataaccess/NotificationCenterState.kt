package com.prilavik.one.notificationcenter.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Whether the notification center holds messages the user has not seen (the tab badge).
 */
object NotificationCenterState {

    /**
     * The flag stays false until the first load reports Unread.
     */
    private val _unread = MutableLiveData<Boolean>(false)
    val unread: LiveData<Boolean> = _unread

    internal fun setUnread(value: Boolean) {
        _unread.value = value
    }

    /**
     * Tells the server that everything up to the loaded sync token has been seen
     * (POST notifications/read); messages that arrive later stay unread.
     */
    fun markAsRead() {
        val token = NotificationCenterService.response.value?.syncToken
        // Nothing is sent while nothing is unread or before the first load has produced a token.
        if (_unread.value != true || token == null) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            val result = HttpHelper.post("notifications/read", JSONObject().put("SyncToken", token))
            if (result is JsonObjectResult) {
                // The server's count after marking decides the badge. A failed request leaves the
                // badge unread.
                _unread.value = result.data.optInt("Unread") > 0
            }
        }
    }
}
