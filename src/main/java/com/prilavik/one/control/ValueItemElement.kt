/*
 * Builds a labeled value item from JSON, with an optional select action created through
 * ControlFactory, and shows it as an AppSwitchField. Alignment defaults through optInt, and the
 * label, value and action are null when absent. createView hands off to createItemView, which
 * passes the action executor on but drops the container. Equality and hashing add the four parsed
 * values to the parent's.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.AppSwitchField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

class ValueItemElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {
    // region Local Properties
    val alignment: Alignment
    /**
     * Null when "Label" is missing or not a string value.
     */
    val label: String?
    val value: String?
    val selectAction: ActionControl<*>?
    // endregion
    // region Initialization
    init {
        // A missing "Alignment" becomes Alignment.fromValue(0).
        this.alignment = Alignment.fromValue(json.optInt("Alignment"))
        this.label = json.optStringOrNull("Label")
        // Created with this item as its parent. If the factory returns something other than an
        // ActionControl, the cast throws a ClassCastException, which is not caught here.
        this.selectAction = json.optJSONObject("SelectAction")?.let {
            ControlFactory.tryCreate(it, version, this) as ActionControl<*>
        }
        // Read after the select action, though nothing here depends on that order.
        this.value = json.optStringOrNull("Value")
    }
    // endregion
    // region Factory
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor) =
            createItemView(context, cloudApplication, viewModel, container, actionsContext)

    /**
     * Unlike the text box, this view receives actionsContext, which gives it the executor it needs
     * to run the select action.
     */
    fun createItemView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor) =
            AppSwitchField(context, cloudApplication, this, viewModel, actionsContext)
    // endregion
    @Suppress("DuplicatedCode")
    // region Equals
    override fun equals(other: Any?): Boolean {
        // Items are equal only if they are of the same runtime class, pass the parent's check, and
        // have equal alignment, label, select action and value.
        return if (this === other) true else when {
            other == null || javaClass != other.javaClass -> false
            !super.equals(other) -> false
            else -> {
                other as ValueItemElement
                this.alignment == other.alignment &&
                        this.label == other.label &&
                        this.selectAction == other.selectAction &&
                        this.value == other.value
            }
        }
    }

    /**
     * Folds in the same four fields that equals compares, with null ones adding 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }
    // endregion
}
