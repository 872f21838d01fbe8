package com.prilavik.one.chat.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Used to create a conversation
 *
 * @param friendlyName The name of the channel.
 * @param members The actor IDs of all members in the channel.
 * @param join True if the user should join the channel automatically.
 * @param channelType The type of the channel.
 */
data class PrilavikConversation(val friendlyName: String?,
                               val members: List<Long>,
                               val join: Boolean,
                               val channelType: Int) {

    /**
     * Builds the request body for creating a conversation.
     */
    fun toJson(): String {
        val membersArr = JSONArray(members)

        val json = JSONObject()
        // putOpt drops a null friendlyName, so the key is then absent instead of null.
        json.putOpt("friendlyName", friendlyName)
        json.putOpt("members", membersArr)
        json.putOpt("channelType", channelType)
        json.putOpt("join", join)

        return json.toString()
    }
}
