package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.AppButtonField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

/**
 * A button that lets the user pick or take a photo; the picture goes into the view model field
 * named by "Value" as a base64 JPEG.
 */
class PhotoSelectControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<AppButtonField>(json, version, parent) {
    val text: String? = json.optStringOrNull("Text")
    /**
     * A missing PresetStyle gives 0, Default; a value past the known styles also falls back to
     * Default.
     */
    val presetStyle: ActionControl.Detail? = ActionControl.Detail.fromValue(json.optInt("PresetStyle"))
    /**
     * Alignment is 1 when the key is missing.
     */
    val alignment: Alignment = Alignment.fromValue(json.optInt("Alignment", 1))
    /**
     * Null when Value is missing.
     */
    val valueBinding: String? = json.optStringOrNull("Value")

    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): AppButtonField =
        AppButtonField(context, cloudApplication, this, viewModel, container, actionsContext)
}
