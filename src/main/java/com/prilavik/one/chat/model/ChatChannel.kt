/*
 * Holds one conversation from the server's list and parses it from JSON. fromJson requires Id, Key
 * and LastActivityDate. For the other fields it falls back to defaults: channel type 1, zero
 * member and unread counts, notify true, and null for a missing title, creator, last message or
 * image. The creator goes to the actor parser and the last message to the message parser together
 * with this channel's id. A JSONException is rethrown as an IllegalArgumentException.
 */
package com.prilavik.one.chat.model

import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.TextUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * A conversation as the server lists it; key is the SID of its Twilio channel and channelType 2 a
 * managed conversation.
 */
data class ChatChannel(
    val id: Long,
    val key: String,
    val title: String?,
    val channelType: Int,
    val memberCount: Int,
    val unreadMessages: Int,
    val notify: Boolean,
    val createdBy: ChatActor?,
    val lastMessage: ChatMessage?,
    val lastActivityDate: Date,
    val imageUrl: String?
) {
    /**
     * True for any unread count above zero; a count of 0 or less reads as read.
     */
    val isUnread: Boolean
        get() = unreadMessages > 0

    companion object {
        /**
         * Throws IllegalArgumentException when Id, Key or LastActivityDate is missing or malformed.
         */
        fun fromJson(json: JSONObject): ChatChannel {
            try {
                // Read first because the last message is parsed with this channel's id.
                val id = json.getLong("Id")
                return ChatChannel(id,
                    json.getString("Key"),
                    JsonUtils.getString(json, "Title"),
                    json.optInt("ChannelType", 1),
                    json.optInt("MemberCount"),
                    json.optInt("UnreadMessages"),
                    json.optBoolean("Notify", true),
                    json.optJSONObject("CreatedBy")?.let { ChatActor.fromJson(it) },
                    json.optJSONObject("LastMessage")?.let { ChatMessage.parse(it, id) },
                    TextUtils.toDate(JsonUtils.getString(json, "LastActivityDate"))
                        ?: throw IllegalArgumentException("Received ChatChannel with a null date: ${json.opt("LastActivityDate")}"),
                    JsonUtils.optString(json, "ImageUrl"))
            } catch (e: JSONException) {
                // The JSONException is kept as the cause, so the field that failed can still be
                // traced.
                throw IllegalArgumentException("Malformed ChatChannel: $json", e)
            }
        }
    }
}
