/*
 * AudioAction is a component element that reads an audio Url and AudioId from its JSON and is
 * shown as an AudioField. createView simply forwards to createAudioPlayer, which builds the field
 * from the context, the app definition, this element and the view model.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.audio.field.AudioField
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

class AudioAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<View>(json, version, parent) {
    val url: String? = JsonUtils.getString(json, "Url")
    private val audioId = JsonUtils.optString(json, "AudioId")

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View {
        return createAudioPlayer(context, cloudApplication, viewModel, container, actionsContext)
    }

    /**
     * Returns the concrete AudioField type for callers that need it; the container and actions
     * context are accepted but not passed on.
     */
    fun createAudioPlayer(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): AudioField {
        return AudioField(context, cloudApplication, this, viewModel)
    }
}
