/*
 * Parses one JSON block into four parts: content controls, the search-bar sections among them, an
 * optional search field and a list of actions. The init block reads the content array, builds each
 * entry through ControlFactory, and keeps each non-null result in content. Any SearchBarElement is
 * also added to sections. It then builds SearchField and the Actions array, and every action it
 * keeps is switched on. Empty sections and actions become null. equals and hashCode both use all
 * four properties, so two instances parsed from equal JSON compare equal.
 */
package com.prilavik.one.data

import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.ControlFactory
import com.prilavik.one.control.SearchBarElement
import com.prilavik.one.control.SearchControl
import com.prilavik.one.utils.AppLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents the content parsed from the 'Content'/'Sections' and 'Actions' blocks.
 *
 * @property content The contained content elements.
 * @property sections A list of [SearchBarElement] objects in 'Content'.
 * @property searchField An optional [SearchControl] added to the content.
 * @property actions A list of [ActionControl] objects.
 */
class AppContent(json: JSONObject, protocolVersion: Int) {
    /**
     * Holds every non-null control in array order; it is an empty list, never null, when no
     * content array is found.
     */
    val content: List<ComponentElement<*>>
    /**
     * Null rather than empty when no SearchBarElement was built; each element listed here is also
     * present in content.
     */
    val sections: List<SearchBarElement>?
    val searchField: SearchControl?
    val actions: List<ActionControl<*>>?

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppContent
        return searchField == other.searchField &&
                content == other.content &&
                sections == other.sections &&
                actions == other.actions
    }

    /**
     * Uses the same four properties as equals, with 0 for a null one, so instances that are equal
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = searchField?.hashCode() ?: 0
        result = 31 * result + content.hashCode()
        result = 31 * result + (sections?.hashCode() ?: 0)
        result = 31 * result + (actions?.hashCode() ?: 0)
        return result
    }

    companion object {
        private const val SECTIONS_KEY = "Sections"
        private const val APP_CONTENT_KEY_BASE = "Content"
        private const val CONTENT_ACTIONS_KEY = "Actions"
        private const val SEARCH_FIELD_KEY = "SearchField"

        // Metadata version 4 changed the name 'Sections' to 'Content'
        private const val APP_CONTENT_KEY_VERSION = 4
    }

    /**
     * Before protocol version 4, "Sections" is tried first. Example: version 3 with only "Content"
     * present gives null here, and the fallback below reads "Content". From version 4 on, only
     * "Content" is read.
     */
    init {
        var jsonArray: JSONArray?

        if (protocolVersion < APP_CONTENT_KEY_VERSION) {
            jsonArray = json.optJSONArray(SECTIONS_KEY)
        } else {
            jsonArray = null
        }

        if (jsonArray == null) {
            jsonArray = json.optJSONArray(APP_CONTENT_KEY_BASE)
        }

        val tempContent = mutableListOf<ComponentElement<*>>()
        val tempSections = mutableListOf<SearchBarElement>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // A JSONException inside one element is logged and only that element is skipped,
                // so the remaining entries still parse.
                try {
                    val controlObject = jsonArray.getJSONObject(i)
                    val control = ControlFactory.create(controlObject, protocolVersion)
                    if (control != null) {
                        tempContent.add(control)
                        if (control is SearchBarElement) {
                            tempSections += control
                        }
                    }
                } catch (e: JSONException) {
                    AppLog.error("Malformed app content control. JSON: $jsonArray", e)
                }
            }
        }
        content = tempContent
        @Suppress("UNCHECKED_CAST")
        sections = tempSections.takeUnless { it.isEmpty() }

        // With no SearchField object, searchField stays null and the factory is not called.
        val searchObject = json.optJSONObject(SEARCH_FIELD_KEY)
        @Suppress("UNCHECKED_CAST")
        searchField = if (searchObject != null) {
            ControlFactory.create(searchObject, protocolVersion) as SearchControl?
        } else {
            null
        }

        val tempActions = mutableListOf<ActionControl<*>>()
        // The variable is reused for the separate Actions array; the content array is no longer
        // needed.
        jsonArray = json.optJSONArray(CONTENT_ACTIONS_KEY)
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                try {
                    val controlObject = jsonArray.getJSONObject(i)
                    // The safe cast drops, without logging, any control that is not an
                    // ActionControl.
                    val control = ControlFactory.create(controlObject, protocolVersion) as? ActionControl<*>
                    if (control != null) {
                        // Each kept action is enabled here whatever its JSON says.
                        control.isEnabled = true
                        tempActions.add(control)
                    }
                } catch (e: JSONException) {
                    AppLog.error("Malformed content action. JSON: $jsonArray", e)
                }
            }
        }
        // Null rather than empty when no action was kept.
        @Suppress("UNCHECKED_CAST")
        actions = tempActions.takeIf { it.isNotEmpty() }
    }
}
