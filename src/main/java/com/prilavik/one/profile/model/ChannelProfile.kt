package com.prilavik.one.profile.model

import com.prilavik.one.utils.JsonUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * A channel; a mandatory channel cannot be unsubscribed.
 */
class ChannelProfile(
    val id: Long,
    name: String,
    description: String?,
    banner: String?,
    image: String?,
    val subscribed: Boolean,
    val mandatory: Boolean
) : Profile(name, description, banner, image) {

    companion object Factory {
        /**
         * Reads a channel of channels/{id} or of the channels list; throws
         * IllegalArgumentException without an id or name.
         */
        fun fromJson(json: JSONObject): ChannelProfile {
            // getLong and getString throw JSONException when Id or Name is missing. Empty optional
            // texts read as null.
            try {
                return ChannelProfile(
                    json.getLong("Id"),
                    json.getString("Name"),
                    JsonUtils.optString(json, "Description"),
                    JsonUtils.optString(json, "BannerUrl"),
                    JsonUtils.optString(json, "ImageUrl"),
                    json.optBoolean("Subscribed", false),
                    json.optBoolean("Mandatory", false)
                )
            } catch (e: JSONException) {
                // The whole JSON goes into the message so a bad answer can be seen in the log.
                throw IllegalArgumentException("Not a channel profile: $json", e)
            }
        }
    }
}
