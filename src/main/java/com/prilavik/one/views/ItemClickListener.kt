/*
 * On a tap, stores the row's model in the list's view model under the control's id, then runs the
 * list control's selectAction in listField's coroutine scope.
 */
package com.prilavik.one.views

import android.view.View
import com.prilavik.one.data.AppViewModel
import com.prilavik.one.control.ListItemControl
import kotlinx.coroutines.launch

internal class ItemClickListener(
    private val model: AppViewModel,
    private val adapter: AppListFieldAdapter,
    private val position: Int
) : View.OnClickListener {

    /**
     * The value is set before launching, so the action sees the tapped row. The adapter attaches
     * this listener only when selectAction is non-null.
     */
    override fun onClick(view: View) {
        adapter.listField.viewModel.setValue(adapter.listField.oneControl.id, model)
        adapter.listField.launch {
            adapter.actionsContext.executeAction((adapter.listField.oneControl as ListItemControl).selectAction!!, adapter.listField.viewModel)
        }
    }
}
