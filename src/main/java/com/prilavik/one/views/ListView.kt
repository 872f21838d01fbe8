/*
 * Shows a vertical list of items taken from the view model's data source, with an optional message
 * when there are none. render() inflates the layout and attaches an AppListFieldAdapter that also
 * receives this view, the host container and the action executor. bindData() gives the adapter the
 * current models and switches visibility between the list and the empty-text view.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.control.ListElement

/**
 * Represents an App List Field
 */
class ListView(
    context: Context,
    list: ListElement,
    cloudApplication: AppDefinition,
    private val container: FullScreenWebHost,
    actionsContext: ActionExecutor
) : OneControlView<ListElement>(context, cloudApplication, list, null) {

    private lateinit var recyclerView: RecyclerView
    private lateinit var textView: TextView
    private val actionsContext: ActionExecutor = actionsContext
    private lateinit var adapter: AppListFieldAdapter

    init {
        // Set at construction so the parent can lay this view out at full width.
        setFullWidthLayoutFlag(true)
    }

    override fun render() {
        inflate(context, R.layout.app_list_field, this)

        orientation = VERTICAL

        recyclerView = findViewById(R.id.applistfieldlist)
        textView = findViewById(R.id.applistfieldtextview)

        adapter = AppListFieldAdapter(this, context, cloudApplication, container, actionsContext)
        recyclerView.adapter = adapter
    }

    override fun bindData() {
        @Suppress("UNCHECKED_CAST")
        val viewModels = viewModel.getValue(oneControl.dataSource) as List<Any>?
        adapter.updateModels(viewModels)
        // A null or empty list hides the RecyclerView. The text view is shown only when the
        // resolved empty text is non-empty; otherwise its visibility is left as it was.
        if (viewModels != null && viewModels.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            textView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.GONE
            val emptyText = this.oneControl.emptyText
            val emptyTextResolved = if (!emptyText.isNullOrEmpty()) {
                viewModel.resolveBindings(emptyText)
            } else {
                ""
            }
            if (!emptyTextResolved.isNullOrEmpty()) {
                textView.visibility = View.VISIBLE
                textView.text = emptyTextResolved
            }
        }
        // The list accepts input only when isInCardDefinition() returns true, and this is
        // re-evaluated on every bind.
        recyclerView.isEnabled = isInCardDefinition()
    }

}
