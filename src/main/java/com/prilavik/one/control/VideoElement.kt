/*
 * Holds a video's thumbnail URL, URL and video id read from JSON, each null when missing, and
 * shows them as a VideoField. It keeps the parent's equality, since it does not override equals or
 * hashCode.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.VideoField
import org.json.JSONObject

class VideoElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {
    // region Local Properties
    val thumbnailUrl: String?
    val url: String?
    val videoId: String?
    // endregion
    // region Initialization
    init {
        // Each key is optional, and the three are read independently of one another.
        this.thumbnailUrl = json.optStringOrNull("ThumbnailUrl")
        this.url = json.optStringOrNull("Url")
        this.videoId = json.optStringOrNull("VideoId")
    }
    // endregion
    // region Factory
    fun createVideoField(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): VideoField =
        VideoField(context, this, cloudApplication, viewModel)

    /**
     * Hands off to createVideoField, which uses only the context, the app definition, this element
     * and the view model; container and actionsContext are ignored.
     */
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor) =
        createVideoField(context, cloudApplication, viewModel, container, actionsContext)
    // endregion
}
