/*
 * Displays one row per AppViewModel for a list field, building each row's contents from the list
 * element's item definitions bound to that row's model. updateModels keeps two index-aligned
 * lists: the models, and a JSON snapshot of each one taken when it arrived. A later update diffs
 * against those snapshots, so RecyclerView is told only what changed. When the control is a
 * ListItemControl, onBindViewHolder attaches the click, touch and remove listeners. Each listener
 * holds this adapter so it can reach listField's view model and actionsContext.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.AppViewModel
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.ListElement
import com.prilavik.one.control.ListItemControl
import com.prilavik.one.databinding.ListRowBinding
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import org.json.JSONObject

@SuppressLint("ClickableViewAccessibility")
internal class AppListFieldAdapter(
    internal val listField: ListView,
    internal val context: Context,
    private val cloudApplication: AppDefinition,
    private val container: FullScreenWebHost,
    internal val actionsContext: ActionExecutor
) :
    RecyclerView.Adapter<AppListFieldAdapter.AppListFieldViewHolder>() {

    /**
     * Row models in display order; jsonModels holds the toJson snapshot of the model at the same
     * index, and the two lists must always stay the same length.
     */
    private var models: MutableList<AppViewModel> = mutableListOf()
    private var jsonModels: MutableList<JSONObject> = mutableListOf()

    /**
     * A null list clears every row, and entries that are not AppViewModel are dropped. Example:
     * old [a, b] and new [b, c], with b's JSON unchanged, is reported as a removed, b kept and c
     * inserted.
     */
    fun updateModels(newList: List<Any?>?) {
        val newModels = newList?.filterIsInstance<AppViewModel>()
        AppLog.checkTag("newModels: ${newModels?.size} models: ${models.size}", tag = "AppListFieldAdapter")
        if (newModels == null) {
            models.clear()
            jsonModels.clear()
            // The whole list is discarded, so a full-dataset notification is used instead of a
            // diff.
            notifyDataSetChanged()
        } else {
            val newJson = newModels.map { it.toJson() }
            // The first fill skips the diff and inserts every row at positions 0 to size - 1. An
            // empty new list then inserts zero rows.
            if (models.isEmpty()) {
                models.addAll(newModels)
                jsonModels.addAll(newJson)
                notifyItemRangeInserted(0, newModels.size)
            } else {
                // The diff must run before the lists are replaced, because the callback reads the
                // old models and snapshots.
                val diffUtil = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize() = models.size
                    override fun getNewListSize() = newModels.size
                    // Rows count as the same item only if they are the same object instance, so an
                    // equal but newly created model is reported as a removal plus an insertion.
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                        models[oldItemPosition] === newModels[newItemPosition]

                    // The fresh JSON is compared with the snapshot stored for the old position, so
                    // a change shows up even when the instance itself is unchanged.
                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                        newJson[newItemPosition] == jsonModels[oldItemPosition]
                })
                // The lists are swapped before dispatching, so getItemCount and binding already
                // see the new data when RecyclerView reacts to the notifications.
                models = newModels.toMutableList()
                jsonModels = newJson.toMutableList()
                diffUtil.dispatchUpdatesTo(this)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppListFieldViewHolder {
        // The item layout hosts the row's controls and its remove button.
        val binding = DataBindingUtil.inflate<ListRowBinding>(LayoutInflater.from(parent.context), R.layout.app_list_field_item, parent, false)
        // The holder records leftLayout's inflated layout params at creation.
        return AppListFieldViewHolder(binding)
    }

    // Binds one model to its row.
    override fun onBindViewHolder(holder: AppListFieldViewHolder, position: Int) {

        val binding = holder.binding
        val model = models[position]
        // The list's control decides row behaviour. It must be a ListElement, or the cast below
        // throws.
        val rowBorder = listField.oneControl

        // Rows of a ListItemControl get click handling and an optional remove button.
        if (rowBorder is ListItemControl) {
            if (rowBorder.selectAction != null) {
                // OnClick behaviour
                binding.rightLayout.setOnClickListener(ItemClickListener(model, this, position))

                // Background when tap
                binding.rightLayout.setOnTouchListener(ItemTouchListener(binding, this, position))
            }

            if (rowBorder.removeAction != null) {
                // The row model is written under the control's id first, so the visibility check
                // just below evaluates against this row.
                listField.viewModel.setValue(listField.oneControl.id, model)

                // The remove button is shown only if its condition passes for this row's model.
                if (SystemUtils.shouldShowControl(rowBorder.removeAction as ComponentElement<*>, cloudApplication, listField.viewModel)) {
                    binding.frameLayout.visibility = View.VISIBLE
                    binding.frameLayout.setOnClickListener(RemoveClickListener(model, this, position))
                } else {
                    binding.frameLayout.visibility = View.GONE
                }
            } else {
                binding.frameLayout.visibility = View.GONE
            }
        }

        // Replace the row's views with the views of the list's items
        binding.rightLayout.removeAllViews()
        // This stays false when no item view is visible, and the row is then collapsed below.
        var itemVisible = false
        (rowBorder as ListElement).items.forEach { item ->
            val view = item.createView(context, cloudApplication, model, container, actionsContext)
            if (view.visibility == View.VISIBLE) {
                binding.rightLayout.addView(view, createLayoutParams(view))
                itemVisible = true
            }

            // The list's touch listener is passed to every control view, including those not
            // added.
            if (view is OneControlView<*>) {
                view.touchListener = listField.touchListener
            }
        }
        // Remove border from the row if not inside a ListItemControl
        if (rowBorder as? ListItemControl == null) {
            // Rows outside a ListItemControl lose the row_border view.
            binding.rightLayout.removeView(binding.rightLayout.findViewById(R.id.row_border))
        }

        // Hiding the row is not enough on its own; zero-size params also make it take no space in
        // the list.
        if (!itemVisible) {
            binding.leftLayout.visibility = View.GONE
            binding.leftLayout.layoutParams = RecyclerView.LayoutParams(0, 0)
        } else if (binding.leftLayout.visibility != View.VISIBLE) {
            binding.leftLayout.visibility = View.VISIBLE
            binding.leftLayout.layoutParams = holder.leftLayoutParams
        }

        // Applies the binding now rather than on the next frame, so the row is measured with its
        // final content.
        binding.executePendingBindings()
    }

    /**
     * Example: a plain view gets defaultMargin on each side and SPACING above and below; a view
     * with flag 1 gets 0 on the sides.
     */
    private fun createLayoutParams(view: View) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        var start = AppConfig.defaultMargin()
        var end = AppConfig.defaultMargin()
        // Views with flag 1 get no side margins
        if (view is OneControlView<*> && view.hasFlag(1)) {
            start = 0
            end = 0
        }
        setMargins(start, AppConfig.SPACING, end, AppConfig.SPACING)
    }

    // Number of models to show
    override fun getItemCount(): Int {
        return models.size
    }

    /**
     * Pairs the row binding with its inflated leftLayout params.
     */
    class AppListFieldViewHolder(val binding: ListRowBinding) : RecyclerView.ViewHolder(binding.root) {
        // The layout params the row was inflated with, restored when a collapsed row is reused.
        val leftLayoutParams: ViewGroup.LayoutParams = binding.leftLayout.layoutParams
    }
}
