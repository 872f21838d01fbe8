/*
 * A share control: it renders as an AppShareField and, when executed, hands itself, the view model
 * and the result holder to the delegate's share action.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.views.AppShareField
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.OneControlView
import org.json.JSONObject

class PlainControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): OneControlView<*> {
        return AppShareField(context, cloudApplication, this, viewModel, actionsContext)
    }

    /**
     * The Boolean from executeShareAction is passed back unchanged.
     */
    override suspend fun execute(context: Context, actionsDelegate: ActionsDelegate, viewModel: ViewModel, actionResult: ActionsDelegate.ActionResult): Boolean {
        return actionsDelegate.executeShareAction(context, this, viewModel, actionResult)
    }
}
