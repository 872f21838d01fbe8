/*
 * Models a user profile made from a users/profiles JSON answer. The four header fields go to
 * Profile, while title, department, chat flag, email and phone stay here. Only the id and full
 * name are required; every other field may be null or false.
 */
package com.prilavik.one.profile.model

import com.prilavik.one.utils.JsonUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * A user's profile; enableChat is false unless the answer says otherwise.
 */
class UserProfile(
    val id: Long,
    name: String,
    description: String?,
    banner: String?,
    image: String?,
    val title: String?,
    val department: String?,
    val enableChat: Boolean,
    val email: String?,
    val phone: String?
) : Profile(name, description, banner, image) {

    companion object Factory {
        /**
         * Reads a users/profiles/{id} answer; throws IllegalArgumentException without an id or
         * name.
         */
        fun fromJson(json: JSONObject): UserProfile {
            // getLong and getString throw JSONException when OneUserId or FullName is missing. The
            // optString fields turn missing and empty values into null, and optBoolean falls back
            // to false.
            try {
                return UserProfile(
                    json.getLong("OneUserId"),
                    json.getString("FullName"),
                    JsonUtils.optString(json, "Description"),
                    JsonUtils.optString(json, "BannerUrl"),
                    JsonUtils.optString(json, "ImageUrl"),
                    JsonUtils.optString(json, "Title"),
                    JsonUtils.optString(json, "Department"),
                    json.optBoolean("EnableChat", false),
                    JsonUtils.optString(json, "Email"),
                    JsonUtils.optString(json, "Phone")
                )
            } catch (e: JSONException) {
                // The JSON text is put in the message, and the JSONException is kept as the cause.
                throw IllegalArgumentException("Not a user profile: $json", e)
            }
        }
    }
}
