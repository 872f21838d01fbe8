/*
 * Keeps a view-model value in step with a spinner and runs the dropdown's action when the user
 * picks something new. The selected item is written to the view model under the control's
 * selectedMember, the position is recorded on the view, and only a real change launches the action
 * in the supplied scope.
 */
package com.prilavik.one.pager

import android.view.View
import android.widget.AdapterView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.DropdownControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PickerAdapterSelection(
    private val viewModel: ViewModel,
    private val pickerControl: DropdownControl,
    private val actionsContext: ActionExecutor,
    scope: CoroutineScope
) : AdapterView.OnItemSelectedListener, CoroutineScope by scope {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Throws ClassCastException if the spinner uses any other adapter type.
        val adapter = parent.adapter as FieldSpinnerAdapter
        val didChangeValue = updatePickerValue(adapter, position, pickerControl)
        // The last selected position is kept on the view so that a repeated selection triggers no action.
        val previousPosition = parent.getTag(R.id.selected_item_tag)
        parent.setTag(R.id.selected_item_tag, position)
        // On the first selection the tag is null, so only the value check decides.
        if (didChangeValue && previousPosition != position) {
            processItemSelection()
        }
    }

    /**
     * Runs asynchronously in the scope, so the action may finish after onItemSelected returns.
     */
    private fun processItemSelection() = launch {
        pickerControl.action?.let { actionsContext.executeAction(it) }
    }

    private fun updatePickerValue(adapter: FieldSpinnerAdapter, position: Int, pickerControl: DropdownControl): Boolean {
        var didChangeValue = false
        val selectedMember = pickerControl.selectedMember
        // Without a member name nothing is stored and false is returned, so no action runs.
        if (!selectedMember.isNullOrEmpty()) {
            val item = adapter.getItem(position)
            val viewModelValue = viewModel.getValue(selectedMember)
            if (viewModelValue != item) {
                viewModel.setValue(selectedMember, item)
                didChangeValue = true
            }
        }
        return didChangeValue
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }
}
