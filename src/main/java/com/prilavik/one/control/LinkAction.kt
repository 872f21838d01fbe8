/*
 * Parses a link action's URL and proxy flag, with the flag's key depending on engine version, and
 * renders the action as a LinkView. Running the action is handed off to
 * ActionsDelegate.executeLinkAction.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.LinkView
import org.json.JSONException
import org.json.JSONObject

open class LinkAction(json: JSONObject, engineVersion: Int, parent: ComponentElement<*>?) : LabeledActionElement<View>(json, engineVersion, parent) {

    val url: String?
    private val proxied: Boolean

    /**
     * Read-only access to the private proxied field.
     */
    val isProxied: Boolean
        get() = proxied

    init {
        // Engine versions below 4 use the key Proxied; later versions use IsProxied.
        val proxiedIdentifyer = if (engineVersion < 4) "Proxied" else "IsProxied"
        var proxied = false
        var url: String? = null
        try {
            // A missing proxy flag reads as false and does not skip the Url read.
            proxied = json.optBoolean(proxiedIdentifyer, false)
            // If this throws a JSONException, the proxy flag read above is kept and url stays
            // null.
            url = JsonUtils.getString(json, "Url")
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing LinkAction data. JSON: " + json.toString(), e)
        }

        this.proxied = proxied
        this.url = url
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ): View = createLinkView(context, cloudApplication, viewModel, container, actionsContext)

     /**
      * createView always routes here, so subclasses override this method to supply a different
      * link view.
      */
     open fun createLinkView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ) : LinkView = LinkView(context, cloudApplication, this, viewModel, actionsContext)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as LinkAction

        if (proxied != other.proxied) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // The boolean contributes 1 or 0, and a null url contributes 0.
        result = 31 * result + (if (proxied) 1 else 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns whatever the delegate reports; this method only passes itself, the view model and
     * the result callback through.
     */
    override suspend fun execute(context: Context, actionDelegate: ActionsDelegate, viewModel: ViewModel, delegate: ActionsDelegate.ActionResult): Boolean {
        return actionDelegate.executeLinkAction(context, this, viewModel, delegate)
    }
}
