/*
 * Builds a list control whose "EmptyText", "SelectedItem" and repeated template controls come from
 * the JSON, with each template element created by ControlFactory and given this list as its
 * parent. createView hands off to the open createListView, so subclasses can return a different
 * ListView. Equality and hashing extend the parent's checks with the three parsed fields.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.map
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.ListView
import com.prilavik.one.views.OneControlView
import org.json.JSONException
import org.json.JSONObject

/**
 * A list with a template that is repeated for each of the given values
 */
open class ListElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : DataSourceAction<OneControlView<*>>(json, version, parent) {
    // region Local Properties
    val emptyText: String?
    val items: List<ComponentElement<*>>
    /**
     * Null when the JSON has no "SelectedItem" string.
     */
    val selectedItem: String?
    // endregion
    // region Initialization
    init {
        this.emptyText = json.optStringOrNull("EmptyText")
        this.selectedItem = json.optStringOrNull("SelectedItem")
        // The template key depends on the version
        this.items = json.optJSONArray(if (version < 4) "DataTemplate" else "Template")?.let {
            // A JSONException thrown while mapping any entry drops every template parsed so far,
            // so items is either complete or empty, never partial.
            try {
                it.map {
                    // Passing this as parent ties every template control to the list that repeats
                    // it.
                    ControlFactory.tryCreate(it, version, this)
                }.toList()
            } catch (e: JSONException) {
                // The whole list JSON is logged, not only the failing entry.
                AppLog.error("There was an error parsing List data. JSON: ${json.toString()}", e)
                // A missing template array also yields an empty list, so items is never null.
                listOf()
            }
        } ?: listOf()
    }
    // endregion
    // region Factory
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): OneControlView<*> =
        createListView(context, cloudApplication, viewModel, container, actionsContext)

    /**
     * Open so that subclasses can supply their own ListView. The viewModel argument is not passed
     * to the view here.
     */
    open fun createListView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): ListView =
        ListView(context, this, cloudApplication, container, actionsContext)
    // endregion
    // region Equals
    override fun equals(other: Any?): Boolean {
        // Two lists are equal only if they are of the same runtime class, pass the parent's check,
        // and have equal empty text, selection and templates in the same order.
        return if (this === other) true else when {
            other == null || javaClass != other.javaClass -> false
            !super.equals(other) -> false
            else -> {
                other as ListElement
                this.emptyText == other.emptyText &&
                        this.selectedItem == other.selectedItem &&
                        this.items == other.items
            }
        }
    }

    /**
     * Hashes the same three fields that equals compares, on top of the parent's hash.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + (emptyText?.hashCode() ?: 0)
        result = 31 * result + (selectedItem?.hashCode() ?: 0)
        return result
    }
    // endregion
}
