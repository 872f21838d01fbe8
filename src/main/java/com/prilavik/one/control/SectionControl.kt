/*
 * Parses a container control whose "Children" array is turned into child controls through
 * ControlFactory, with this section as each child's parent, and renders it as an AppSectionField
 * that also receives the host container. Equality compares the child lists element by element, so
 * order matters.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.AppSectionField
import com.prilavik.one.views.FullScreenWebHost
import android.view.View
import org.json.JSONException
import org.json.JSONObject

open class SectionControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {
    val text = JsonUtils.getString(json, "Text")

    /**
     * A missing "Children" key or any element that is not an object makes the whole list null
     * after logging the JSON. Partially parsed children are not kept.
     */
    val children : List<ComponentElement<*>>? = try {
        val jsonChildren = json.getJSONArray("Children")
        // The List builder calls the lambda for indexes 0 to length-1 in order. For example, a
        // three-element array gives three controls at matching positions, and an empty array gives
        // an empty list, not null.
        List(jsonChildren.length()) {
            val jsonComponent = jsonChildren.getJSONObject(it)
            ControlFactory.createControl(jsonComponent, version, this)
        }
    } catch (jsonException: JSONException) {
        AppLog.error(String.format("There was an error parsing Section data. JSON: %s", json.toString()), jsonException)
        null
    }

    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): AppSectionField {
        return AppSectionField(context, cloudApplication, this, viewModel, container, actionsContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as SectionControl

        if (children != other.children) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (children?.hashCode() ?: 0)
        result = 31 * result + text.hashCode()
        return result
    }
}
