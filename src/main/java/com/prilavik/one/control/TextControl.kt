/*
 * An action control whose only content is a text string from JSON, with image, preset style and
 * alignment fixed to null. Its view is a TextControlView that, unlike the image and label views,
 * receives the actions context, and execution goes to the delegate's text-control path.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.TextControlView
import org.json.JSONObject

class TextControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ActionControl<View>(json, version, parent) {
    override val text: String? = JsonUtils.getString(json, "Text")
    override val image: ImageControl? = null

    override val presetStyle: ActionControl.Detail? = null

    override val alignment: ComponentElement.Alignment? = null

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View = buildView(context, cloudApplication, viewModel, container, actionsContext)

    /**
     * Only container is dropped; actionsContext is forwarded so the view can trigger actions.
     */
    fun buildView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): TextControlView =
        TextControlView(
            context = context,
            cloudApplication = cloudApplication,
            model = this,
            viewModel = viewModel,
            actionsContext = actionsContext
        )

    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        // Returns the delegate's Boolean unchanged.
        return delegate.executeTextControl(context, this, viewModel, result)
    }
}
