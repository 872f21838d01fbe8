/*
 * Reads the target app's id, version and category app id from the definition. When run, the action
 * hands itself to the delegate's open-app handling and returns the delegate's result.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * Opens another micro app, named by its id, version and catalogue category app id.
 */
class OpenAppAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    val appId = JsonUtils.getString(json, "AppId")
    /**
     * Holds the String from AppVersion; the Int constructor parameter of the same name is the
     * definition's version.
     */
    val version = JsonUtils.getString(json, "AppVersion")
    val category = JsonUtils.getString(json, "CategoryAppId")

    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        actionResult: ActionsDelegate.ActionResult
    ): Boolean = actionsDelegate.executeOpenAppAction(context, this, viewModel, actionResult)
}
