/*
 * Changes the base button's behaviour only when TenantSettings.chatEnabled is not exactly true. In
 * that case it shows the not-enabled text and reports that it is not in the card definition.
 * Otherwise both answers come from AppButtonField.
 */
package com.prilavik.one.views

import android.content.Context
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppViewModel
import com.prilavik.one.control.ComponentElement

/**
 * Button whose text and availability depend on whether chat is enabled for the tenant.
 */

class ChatButtonView(
    context: Context,
    cloudApplication: AppDefinition,
    oneControl: ComponentElement<*>,
    viewModel: AppViewModel?,
    host: FullScreenWebHost? = null,
    actionsContext: ActionExecutor
) : AppButtonField(context, cloudApplication, oneControl, viewModel, host, actionsContext) {

    /**
     * A null value counts as disabled, just like false.
     */
    override fun getButtonText() = if (TenantSettings.chatEnabled.value == true) super.getButtonText() else context.getString(R.string.button_chat_not_enabled)

    override fun isInCardDefinition() = if (TenantSettings.chatEnabled.value != true) false else super.isInCardDefinition()
}
