/*
 * A TextAction built from the same JSON as its parent class, whose execution is handed entirely to
 * the delegate's control-action path, returning the delegate's Boolean unchanged.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import org.json.JSONObject

class ControlAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        return delegate.executeControlAction(context, this, viewModel, result)
    }
}
