/*
 * Builds a numbered, named category of apps from a JSON object. Each element of its Items array
 * goes through App.parse, and any JSONException is logged and gives null.
 */
package com.prilavik.one.main.appcatalog

import com.prilavik.one.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

data class AppCategory(val id: Int, val name: String, val apps: List<App>) {
    override fun toString(): String = "AppCategory(id=$id, name=$name, apps=$apps)"

    companion object {

        fun parse(json: JSONObject): AppCategory? {
            var appCategory: AppCategory?
            try {
                val id = json.getInt("Id")
                val name = json.getString("Name")
                val appArray = json.getJSONArray("Items")
                // Walks indices 0 to length-1, so an empty Items array gives a category with no
                // apps. Items that App.parse rejects are dropped without failing the category. An
                // element that is not an object throws, and that nulls the whole category.
                val apps = IntProgression
                        .fromClosedRange(0, appArray.length() - 1, 1)
                        .map { App.parse(appArray.getJSONObject(it)) }
                        .filterNotNull()
                appCategory = AppCategory(
                        id = id,
                        name = name,
                        apps = apps
                )
            } catch (ex: JSONException) {
                appCategory = null
                AppLog.error("There was an error while trying to parse app category information", ex)
            }
            return appCategory
        }
    }
}
