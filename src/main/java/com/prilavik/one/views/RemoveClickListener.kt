/*
 * On a tap of the remove button, stores the row's model under the control's id, then runs the list
 * control's removeAction in listField's coroutine scope.
 */
package com.prilavik.one.views

import android.view.View
import com.prilavik.one.data.AppViewModel
import com.prilavik.one.control.ListItemControl
import kotlinx.coroutines.launch

internal class RemoveClickListener(
    private val model: AppViewModel,
    private val adapter: AppListFieldAdapter,
    private val position: Int
) : View.OnClickListener {

    /**
     * The adapter attaches this listener only when removeAction is non-null and the button is
     * shown.
     */
    override fun onClick(view: View) {
        adapter.listField.viewModel.setValue(adapter.listField.oneControl.id, model)
        adapter.listField.launch {
            adapter.actionsContext.executeAction((adapter.listField.oneControl as ListItemControl).removeAction!!, adapter.listField.viewModel)
        }
    }
}
