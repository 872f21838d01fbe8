/*
 * EmailAction reads the body, recipient address and subject for an email from JSON and is shown as
 * an AppEmailField. When executed it passes itself to the delegate's executeEmailAction and
 * returns that result. Equality and hashing add the three email fields to the superclass ones.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions.ActionsDelegate.ActionResult
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.AppEmailField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

class EmailAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    LabeledActionElement<View>(json, version, parent) {

    /**
     * All three fields are optional and may be null.
     */
    val body = JsonUtils.optString(json, "Body")
    // Definitions before version 4 use the "EMail" key
    val email = JsonUtils.optString(json, if (version < 4) "EMail" else "EmailAddress")
    val subject = JsonUtils.optString(json, "Subject")

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View {
        return createEmailView(context, cloudApplication, viewModel, container, actionsContext)
    }

    /**
     * Unlike the other field builders here, this one also passes the actions context into the
     * view.
     */
    fun createEmailView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): AppEmailField {
        return AppEmailField(context, cloudApplication, this, viewModel, actionsContext)
    }

    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        result: ActionResult
    ): Boolean {
        // The delegate opens the mail app with the address, subject and body.
        return actionsDelegate.executeEmailAction(context, this, viewModel, result)
    }

    /**
     * The address compared is whichever key was read for the definition's version.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as EmailAction

        if (body != other.body) return false
        if (email != other.email) return false
        if (subject != other.subject) return false

        return true
    }

    /**
     * Folds body, email and subject into the superclass hash in that order, using 0 for nulls.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (subject?.hashCode() ?: 0)
        return result
    }
}
