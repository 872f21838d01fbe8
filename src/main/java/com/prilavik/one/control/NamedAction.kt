package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * An action run on the server, identified by "ActionName".
 */
open class NamedAction : TextAction {
    open val actionName: String?

    protected constructor(parent: ComponentElement?) : super(parent) {
        // Subclasses using this constructor have no JSON, so the name stays null unless they
        // override actionName.
        this.actionName = null
    }

    constructor(json: JSONObject, version: Int, parent: ComponentElement?) :
        super(json, version, parent) {
        this.actionName = JsonUtils.getString(json, "ActionName")
    }

    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        // Sent to the delegate's server-action path, not the control-action path TextControl uses.
        return delegate.executeServerActions(context, this, viewModel, result)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as NamedAction

        if (actionName != other.actionName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (actionName?.hashCode() ?: 0)
        return result
    }
}
