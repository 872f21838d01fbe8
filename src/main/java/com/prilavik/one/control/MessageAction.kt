/*
 * MessageAction is a TextAction carrying an optional message text; executing it passes the action
 * to the delegate's executeMessageAction and returns the delegate's result.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions.ActionsDelegate.ActionResult
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

class MessageAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    val message = JsonUtils.optString(json, "Message")

    /**
     * The Boolean from the delegate is returned unchanged.
     */
    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionResult
    ): Boolean {
        // The delegate shows the message.
        return actionsDelegate.executeMessageAction(context, this, viewModel, result)
    }

    /**
     * Equal only when the runtime class, the TextAction fields and the message all match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as MessageAction

        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }
}
