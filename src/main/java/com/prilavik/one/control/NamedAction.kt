/*
 * A text action that carries an action name and function version from JSON and runs through the
 * delegate's invoke path. Equality adds actionName to the parent's, and because it reads the open
 * property, a subclass that overrides actionName changes what is compared.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

open class NamedAction : TextAction {
    private val name: String?
    open val actionName: String?
        get() = name
    /**
     * Stored but not part of equals or hashCode.
     */
    val functionVersion: String?

    protected constructor(parent: ComponentElement<*>?) : super(parent) {
        // Subclasses built without JSON start with no name and no function version.
        this.name = null
        this.functionVersion = null
    }

    constructor(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
        super(json, version, parent) {
        this.name = JsonUtils.getString(json, "ActionName")
        this.functionVersion = JsonUtils.getString(json, "FunctionVersion")
    }

    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        // Sent to the delegate's invoke path, which calls the method on the server.
        return delegate.executeInvokeAction(context, this, viewModel, result)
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
