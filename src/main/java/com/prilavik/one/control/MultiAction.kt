/*
 * Parses a composite action whose "Actions" array becomes a list of child actions, each built by
 * ControlFactory with this action as its parent. Running it hands the whole composite to the
 * actions delegate. Enabling or disabling it pushes the same flag down to every child.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class MultiAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
        TextAction(json, version, parent) {

    val isEmpty get() = actions.isEmpty()
    val actionCount get() = actions.count()

    /**
     * Any JSON error discards the whole list and leaves it empty. This includes a missing array or
     * a non-object entry. In that case isEmpty is true and actionCount is 0.
     */
    val actions: List<ActionControl<*>> = try {
        val jsonActions = json.getJSONArray("Actions")
        val length = jsonActions.length()
        val actionList = ArrayList<ActionControl<*>>(length)
        for (index in 0 until length) {
            actionList.add(ControlFactory.create(jsonActions.getJSONObject(index), version, this) as ActionControl<*>)
        }
        actionList.toList()
    } catch (e: JSONException) {
        AppLog.error("There was an error parsing MultiAction data. JSON: $json", e)
        listOf()
    }

    /**
     * Starts false until enabled.
     */
    private var enabled: Boolean = false

    /**
     * The getter reads only this class's own flag, not super's. The setter updates the parent
     * class, then this flag, then each child in list order.
     */
    override var isEnabled: Boolean
        get() = enabled
        set(enabled) {
            super.isEnabled = enabled
            this.enabled = enabled
            for (action in actions){
                action.isEnabled = enabled
            }
        }

    override suspend fun execute(
            context: Context,
            actionsDelegate: ActionsDelegate,
            viewModel: ViewModel,
            actionResult: ActionsDelegate.ActionResult
    ): Boolean {
        // The delegate receives the whole MultiAction rather than its children one by one.
        return actionsDelegate.executeMultiAction(context, this, viewModel, actionResult)
    }

    // region Object overrides

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as MultiAction

        // List equality compares children pairwise in order, so the same actions in a different
        // order are unequal.
        if (actions != other.actions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + actions.hashCode()
        return result
    }

    // endregion
}
