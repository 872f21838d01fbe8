package com.prilavik.one.profile.model

import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * One field of the own profile as the edit screen shows it: its label and flags come from
 * users/settings, its value from the profile itself.
 */
class ProfileSetting(
    val label: String,
    val value: String?,
    val order: Int,
    val isVisible: Boolean,
    val isEditable: Boolean,
    val isMultiline: Boolean
) {

    companion object Factory {
        /**
         * settingsJson maps each profile key to {Label, Order, Visible, Editable, Multiline}; the
         * value is read from rawProfile under the same key. Entries that are not objects are
         * skipped.
         */
        fun fromJson(settingsJson: JSONObject, rawProfile: JSONObject): Map<String, ProfileSetting> {
            // LinkedHashMap keeps the server's key order. Order is carried separately for callers
            // to sort by.
            val settings = LinkedHashMap<String, ProfileSetting>()
            for (key in settingsJson.keys()) {
                // Keys whose value is not an object are skipped.
                val json = settingsJson.optJSONObject(key) ?: continue
                // The label falls back to the key. An empty value stays empty, not null. Order
                // defaults to 0 and Visible to true.
                settings[key] = ProfileSetting(
                    JsonUtils.optString(json, "Label") ?: key,
                    JsonUtils.getString(rawProfile, key),
                    json.optInt("Order"),
                    json.optBoolean("Visible", true),
                    json.optBoolean("Editable", false),
                    json.optBoolean("Multiline", false)
                )
            }
            return settings
        }
    }
}
