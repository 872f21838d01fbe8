/*
 * Defines an action control that carries text, an image, a preset style and an alignment parsed
 * from JSON, and is shown as an AppButtonField. A second, protected constructor lets subclasses
 * create one with no JSON, leaving all four values null. It only describes an action: execute
 * always throws, so callers must not run it.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.AppButtonField
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.OneControlView
import org.json.JSONObject

/**
 * Open so that subclasses can use the JSON-free constructor.
 */
open class TextAction : ActionControl<OneControlView<*>> {
    // region Local properties
    final override val text: String?
    private val imageControl: ImageControl?
    override val image: ImageControl?
        get() = imageControl
    /**
     * The overrides marked final cannot be replaced by subclasses, so subclasses keep the values
     * set by these constructors.
     */
    final override val presetStyle: Detail?
    final override val alignment: Alignment?
    // endregion
    // region Initialization
    constructor(json: JSONObject, version: Int, parent: ComponentElement<*>?) : super(json, version, parent) {
        // The image is built first so that it exists before the other fields are set; a missing
        // "Image" key leaves it null.
        this.imageControl = json.optJSONObject("Image")?.let { con ->
            ControlFactory.tryCreate(con, version, this, "Image") as ImageControl
        }
        this.text = json.optStringOrNull("Text")
        // optInt returns 0 when "PresetStyle" is absent, so a missing style becomes
        // Detail.fromValue(0).
        this.presetStyle = Detail.fromValue(json.optInt("PresetStyle"))
        // A missing "Alignment" defaults to 1, not 0 as in other elements.
        this.alignment = Alignment.fromValue(json.optInt("Alignment", 1))
    }
    /**
     * Used by subclasses that have no JSON object; every local property is set to null.
     */
    protected constructor(parent: ComponentElement<*>?) : super(parent) {
        text = null
        imageControl = null
        presetStyle = null
        alignment = null
    }
    // endregion
    // region Factory
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): OneControlView<*> =
        AppButtonField(context, cloudApplication, this, viewModel, container, actionsContext)
    // endregion
    // region Run the control
    override suspend fun execute(context: Context, actionsDelegate: ActionsDelegate, viewModel: ViewModel, actionResult: ActionsDelegate.ActionResult): Boolean =
        throw UnsupportedOperationException("V4Action classes are not supposed to be executed.")
    // endregion
}
