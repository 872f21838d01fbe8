/*
 * A text action that carries a channel id read from JSON. It appears on screen as a
 * ChatButtonView, and running it is left entirely to ActionsDelegate.executeOpenChatAction.
 */
package com.prilavik.one.data.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.TextAction
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.ChatButtonView
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.OneControlView
import org.json.JSONObject

/**
 * Opens the chat conversation whose channel id the "ChannelId" binding gives.
 */
class OpenChatAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    /**
     * Read once at construction: null when the key is missing or JSON null, and a numeric id comes
     * back as its text form.
     */
    private val channelId = JsonUtils.getString(json, "ChannelId")

    fun value() = channelId

    /**
     * The container argument is not needed by the chat button view and is not passed to it.
     */
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): OneControlView<*> =
        ChatButtonView(context, cloudApplication, this, viewModel, container, actionsContext)

    /**
     * The Boolean is whatever the delegate returns; actionResult is handed through so the delegate
     * can report into it.
     */
    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        actionResult: ActionsDelegate.ActionResult
    ): Boolean = actionsDelegate.executeOpenChatAction(context, this, viewModel, actionResult)
}
