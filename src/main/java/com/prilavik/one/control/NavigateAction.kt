/*
 * Parses a navigation action that carries a target screen name and a flag for clearing the stack,
 * and passes itself to the actions delegate when executed. Equality and hashing add these two
 * fields to those of the parent action.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class NavigateAction : TextAction {

    val clearStack: Boolean
    val targetScreen: String?

    constructor(json: JSONObject, version: Int, parent: ComponentElement<*>?) : super(
        json,
        version,
        parent
    ) {
        // A missing or non-boolean "ClearStack" is logged as an error and treated as false, so the
        // constructor does not throw on it.
        this.clearStack = try {
            json.getBoolean("ClearStack")
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing NavigateAction data. JSON: ${json}", e)
            false
        }
        // Read after clearStack and outside the try, so it is set even when the flag fails to
        // parse.
        this.targetScreen = JsonUtils.getString(json, "TargetScreen")
    }

    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        actionResult: ActionsDelegate.ActionResult
    ): Boolean {
        // Navigation is handed to the delegate together with this action.
        return actionsDelegate.executeNavigateAction(context, this, viewModel, actionResult)
    }

    // region Object overrides

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as NavigateAction

        if (clearStack != other.clearStack) return false
        if (targetScreen != other.targetScreen) return false

        return true
    }

    /**
     * The boolean hashes to 1 or 0 and a null target to 0, and each value is chained onto the
     * parent hash with the factor 31.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (if (clearStack) 1 else 0)
        result = 31 * result + (targetScreen?.hashCode() ?: 0)
        return result
    }

    // endregion
}
