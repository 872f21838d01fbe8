/*
 * A button with AppButtonField's behaviour unchanged, passing every constructor argument through.
 * The host defaults to null when it is not given.
 */
package com.prilavik.one.views

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppViewModel
import com.prilavik.one.control.ComponentElement

class SimpleButtonField(
        context: Context,
        cloudApplication: AppDefinition,
        oneControl: ComponentElement<*>,
        viewModel: AppViewModel?,
        host: FullScreenWebHost? = null,
        actionsContext: ActionExecutor
) : AppButtonField(context, cloudApplication, oneControl, viewModel, host, actionsContext)
