package com.prilavik.one.data

import com.prilavik.one.control.ControlFactory
import com.prilavik.one.control.MultiAction
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * An application header consisting of a title and an optional context action.
 *
 * @property title The title to show in the header.
 * @property contextAction An optional context action available in the header.
 */
internal class AppHeader(json: JSONObject, protocolVersion: Int) {
    /**
     * The title key is shared with AppScreen so both read the same field name.
     */
    val title = JsonUtils.getString(json, AppScreen.APP_TITLE_KEY)
    val contextAction: MultiAction?
    val hasValidContextAction by lazy { (contextAction?.actionCount ?: 0) > 0 }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppHeader
        return title == other.title &&
                contextAction == other.contextAction
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + (contextAction?.hashCode() ?: 0)
        return result
    }

    companion object {
        private const val APP_CONTEXT_ACTION_KEY = "ContextAction"
    }

    init {
        val contextActionObject = json.optJSONObject(APP_CONTEXT_ACTION_KEY)
        @Suppress("UNCHECKED_CAST")
        contextAction = if (contextActionObject != null) {
            // A context action object that is not a MultiAction fails this cast with a
            // ClassCastException instead of becoming null.
            ControlFactory.create(contextActionObject, protocolVersion) as MultiAction?
        } else {
            null
        }
    }
}
