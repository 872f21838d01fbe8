/*
 * Shows a dropdown field backed by FieldSpinnerAdapter. render builds the spinner and its adapter
 * and attaches a PickerAdapterSelection listener. bindData rebinds the adapter, restores the
 * selection from the view-model value named by selectedMember, and enables the spinner only inside
 * a card definition. bindData uses the lateinit spinner and adapter that render assigns, so render
 * must run first.
 */
package com.prilavik.one.views

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.DropdownControl
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.pager.FieldSpinnerAdapter
import com.prilavik.one.pager.PickerAdapterSelection

class AppPickerField(context: Context, pickerControl: DropdownControl, cloudApplication : AppDefinition, viewModel: ViewModel?, private val actionsContext: ActionExecutor) : OneControlView<DropdownControl>(context, cloudApplication, pickerControl, viewModel), FieldView {
    private var labelText: TextView? = null
    private lateinit var spinner: Spinner
    private lateinit var adapter: FieldSpinnerAdapter

    override fun render() {
        inflate(context, R.layout.app_picker_field, this)
        spinner = findViewById(R.id.apppickerfieldspinner)
        adapter = FieldSpinnerAdapter(oneControl, context)
        spinner.adapter = adapter
        // Engines below 6 show a separate label. From 6 on there is no label, and the adapter
        // takes the control's alignment as its gravity instead.
        if (cloudApplication.engineVersion < 6) {
            labelText = findViewById<TextView>(R.id.apppickerfieldlabel).apply { visibility = View.VISIBLE }
        } else {
            adapter.setGravity(oneControl.alignment.toGravity())
        }

        // Selections go through this listener, which receives the view model, the control, the
        // executor and this field.
        spinner.onItemSelectedListener = PickerAdapterSelection(viewModel, oneControl, actionsContext, this)

        // Below Android M the spinner gets a 4dp top margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val layoutParams = spinner.layoutParams as LinearLayout.LayoutParams
            val margin = ImageUtils.dpToPx(4)
            layoutParams.topMargin = margin
            spinner.layoutParams = layoutParams
        }
    }

    override fun bindData() {
        if (cloudApplication.engineVersion < 6) {
            labelText?.text = viewModel.resolveBindings(oneControl.label)
        }
        adapter.bind(oneControl, viewModel)
        val itemToRestore = oneControl.selectedMember

        // The selection is restored only when a member name is set and the adapter has items.
        // Otherwise the spinner keeps its current position.
        if (!itemToRestore.isNullOrEmpty() && !adapter.isEmpty) {
            // Try to get the value of selectedItem from viewModel
            var selectedValue = viewModel.getValue(itemToRestore)
            if (selectedValue == null) {
                // With no stored value, the first item is used, and the search below then matches
                // it at index 0.
                selectedValue = adapter.getItem(0) // picking the first item in listbox
            }

            // Index 0 is also the fallback when no item equals the value. For example, with items
            // [A, B, C], "B" gives 1 and "Z" gives 0.
            var indexToBeSelected = 0
            if (selectedValue != null) {
                for (i in 0 until adapter.count) {
                    if (selectedValue == adapter.getItem(i)) {
                        indexToBeSelected = i
                        break
                    }
                }
            }

            // Will trigger field to update its value
            spinner.setTag(R.id.selected_item_tag, indexToBeSelected)
            spinner.setSelection(indexToBeSelected)

            // Notify the listener directly when the spinner reports the requested position as selected
            if (indexToBeSelected == spinner.selectedItemPosition){
                spinner.onItemSelectedListener?.onItemSelected(spinner, null, indexToBeSelected, 0)
            }
        }

        // This runs on every bind, and the spinner is enabled only while isInCardDefinition
        // returns true.
        spinner.isEnabled = isInCardDefinition()
    }
}
