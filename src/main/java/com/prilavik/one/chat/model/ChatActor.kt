package com.prilavik.one.chat.model

import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * A chat user as the server describes one; isMember is false for someone who has left a conversation.
 */
data class ChatActor(val id: Long, val name: String, val image: String?, val isMember: Boolean) {

    companion object parser {
        /**
         * Reads Id, Name, ImageUrl and IsMember; an actor without an Id is rejected by throwing.
         */
        fun fromJson(json: JSONObject): ChatActor {
            // optLong gives 0 for a missing or non-numeric Id, so 0 counts as no Id.
            val id = json.optLong("Id")
            if (id == 0L) throw IllegalArgumentException("Received ChatActor without an Id: $json")
            // A missing Name gives an empty string, a missing IsMember true.
            return ChatActor(id,
                JsonUtils.getString(json, "Name") ?: "",
                JsonUtils.optString(json, "ImageUrl"),
                json.optBoolean("IsMember", true))
        }
    }
}
