/*
 * Holds one catalog app entry. AppCategory.parse builds each one from a JSON object through parse.
 */
package com.prilavik.one.main.appcatalog

import com.prilavik.one.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

data class App(val image: String, val name: String, val appId: String,
               val categoryAppId: Int, val appVersion: String,
               val fullIcon: Boolean) {
    override fun toString(): String = "App(image=$image, name=$name, appId=$appId, categoryAppId=$categoryAppId, appVersion=$appVersion, fullIcon=$fullIcon)"

    companion object {

        /**
         * Every key but FullIcon is required. A missing or mistyped key throws JSONException,
         * which is logged and gives null instead of a partial App. FullIcon falls back to false,
         * and name is read from the Text key.
         */
        fun parse(json: JSONObject): App? {
            var app: App?
            try {
                app = App(
                    image = json.getString("Image"),
                    name = json.getString("Text"),
                    appId = json.getString("AppId"),
                    categoryAppId = json.getInt("CategoryAppId"),
                    appVersion = json.getString("AppVersion"),
                    fullIcon = json.optBoolean("FullIcon", false)
                )
            } catch (ex: JSONException) {
                app = null
                AppLog.error("There was an error while trying to parse app information", ex)
            }
            return app
        }
    }
}
