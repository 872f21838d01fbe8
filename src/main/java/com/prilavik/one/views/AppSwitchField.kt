/*
 * Keeps a switch and a boolean view-model value in step in both directions. render must run before
 * bindData, since it creates the switch that bindData reads. A user toggle writes the new state
 * under the control's value key and may launch the select action. bindData pushes the stored value
 * back into the switch without firing that listener, and sets the label for engines below version
 * 6.
 */
package com.prilavik.one.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.Switch
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ValueItemElement
import kotlinx.coroutines.launch

/**
 * View that contains a switch.
 */
class AppSwitchField(
    context: Context,
    cloudApplication: AppDefinition,
    switchControl: ValueItemElement,
    viewModel: ViewModel?,
    private val actionsContext: ActionExecutor
) : OneControlView<ValueItemElement>(context, cloudApplication, switchControl, viewModel), FieldView {
    /**
     * Cleared while bindData sets the checked state, so that programmatic changes neither write
     * back to the view model nor trigger the select action.
     */
    private var listenerEnabled = true
    private lateinit var switchView: Switch

    override fun render() {
        inflate(context, R.layout.app_switch_field, this)
        // The switch must be the first child of the inflated layout, or this cast throws.
        switchView = getChildAt(0) as Switch
        switchView.isFocusable = false

        if (cloudApplication.engineVersion < 6) {
            // expand without taking into account label alignment
            val layoutParams = switchView.layoutParams as LinearLayout.LayoutParams
            layoutParams.width = LayoutParams.MATCH_PARENT
            switchView.layoutParams = layoutParams
        } else {
            setGravity(oneControl.alignment.toGravity())
        }

        switchView.setOnCheckedChangeListener { _, isChecked ->
            val valueKey = oneControl.value
            // Without a value key, a toggle only changes the switch itself.
            if (listenerEnabled && valueKey != null) {
                // update view model to reflect change
                viewModel.setValue(valueKey, isChecked)

                // execute action, if there is some
                actionsContext.dispose()
                val action = oneControl.selectAction
                if (action != null) {
                    launch { actionsContext.executeAction(action, viewModel) }
                }
            }
        }
    }

    override fun bindData() {
        // render checked state
        val valueKey = oneControl.value
        var checked = false
        if (valueKey != null) {
            // A missing or non-Boolean value shows the switch unchecked.
            checked = viewModel.getValue(valueKey) as? Boolean ?: false
        }
        listenerEnabled = false
        switchView.isChecked = checked
        listenerEnabled = true

        // Newer engines do not set this label.
        if (cloudApplication.engineVersion < 6) {
            // render label
            val label = viewModel.resolveBindings(oneControl.label)
            switchView.text = label
        }

        // disable control when not in app card definition
        switchView.isEnabled = isInCardDefinition()
    }
}
