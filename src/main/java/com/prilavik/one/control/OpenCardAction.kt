package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * Opens a card: cardId is a binding for the card's id, category the TargetScreen value of the
 * screen it opens on.
 */
class OpenCardAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    /**
     * Both are null when the key is missing; the delegate reads them when the action runs.
     */
    val cardId = JsonUtils.getString(json, "CardId")
    val category = JsonUtils.getString(json, "TargetScreen")

    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        actionResult: ActionsDelegate.ActionResult
    ): Boolean = actionsDelegate.executeOpenCardAction(context, this, viewModel, actionResult)
}
