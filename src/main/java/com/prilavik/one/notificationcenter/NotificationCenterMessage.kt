package com.prilavik.one.notificationcenter

import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * One entry of the notification center: it points at a chat channel or a card. created is the
 * server's display text for when it was sent.
 */
data class NotificationCenterMessage(
    val chatChannelId: Long?,
    val cardId: Int?,
    val subject: String?,
    val message: String?,
    val created: String?
) {
    companion object {
        /**
         * The ids are read as text and parsed, so JSON numbers and numeric strings both work. A
         * missing or non-numeric id becomes null.
         */
        fun fromJson(json: JSONObject) = NotificationCenterMessage(
            JsonUtils.getString(json, "ChatChannelId")?.toLongOrNull(),
            JsonUtils.getString(json, "CardId")?.toIntOrNull(),
            JsonUtils.getString(json, "Subject"),
            JsonUtils.getString(json, "Message"),
            JsonUtils.getString(json, "Created")
        )
    }
}
