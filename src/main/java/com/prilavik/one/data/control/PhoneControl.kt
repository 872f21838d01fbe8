/*
 * Describes a phone field control built from JSON: the number, plus the inherited text and
 * alignment exposed under other names. It appears on screen as an AppPhoneField. Running it is
 * left to ActionsDelegate.executePhoneAction, which receives the control so it can read
 * phoneNumber.
 */
package com.prilavik.one.data.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.LabeledActionElement
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.AppPhoneField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

/**
 * A phone number field that dials the number when used; like EmailAction, its text is shown under
 * the number.
 */
class PhoneControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) : LabeledActionElement<View>(json, version, parent) {
    /**
     * optString turns both a missing key and an empty string into null, so a view sees either a
     * real number or null.
     */
    val phoneNumber = JsonUtils.optString(json, "PhoneNumber")
    /**
     * Aliases of inherited properties; they are read on each access, so they always match text and
     * alignment.
     */
    val subText get() = text
    val contentAlignment get() = alignment

    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): View =
        AppPhoneField(context, cloudApplication, this, viewModel, actionsContext)

    /**
     * Only context, the control and the view model reach the delegate; the returned Boolean is the
     * delegate's.
     */
    override suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        actionResult: ActionsDelegate.ActionResult
    ): Boolean = actionsDelegate.executePhoneAction(context, this, viewModel)
}
