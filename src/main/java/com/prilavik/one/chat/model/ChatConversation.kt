package com.prilavik.one.chat.model

import org.json.JSONException
import org.json.JSONObject

/**
 * The members and messages of a conversation; lastReadByOthers is the highest message index another
 * member has read.
 */
data class ChatConversation(val members: List<ChatActor>, val messages: List<ChatMessage>, val lastReadByOthers: Long) {

    companion object {
        /**
         * Throws JSONException for a malformed body, and IllegalArgumentException (from the parsers)
         * for a malformed actor or message.
         */
        @Throws(JSONException::class)
        fun fromJson(channelId: Long, json: JSONObject): ChatConversation {
            val membersJson = json.getJSONArray("Members")
            // One malformed member fails the whole conversation.
            val members = (0 until membersJson.length()).map { ChatActor.fromJson(membersJson.getJSONObject(it)) }
            val messagesJson = json.getJSONArray("Messages")
            // Members are parsed first because each message is given the member list.
            val messages = (0 until messagesJson.length()).map { ChatMessage.parse(messagesJson.getJSONObject(it), channelId, members) }
            // -1 when LastReadByOthers is missing.
            return ChatConversation(members, messages, json.optLong("LastReadByOthers", -1))
        }
    }
}
