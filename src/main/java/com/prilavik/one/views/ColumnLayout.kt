/*
 * Turns a layout definition into nested linear views. The layout stacks one view per row, each
 * RowView sets its cells side by side with widths given by weight, and each CellView stacks its
 * controls. render builds the children once from the definition. bindData later pushes the current
 * view model down to each child that is itself a control view, so a new model reaches every level
 * without rebuilding. On each bind, RowView also records its first visible weighted cell.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.control.LayoutContainer
import com.prilavik.one.control.LayoutRow
import com.prilavik.one.control.LayoutRowControl
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel

/**
 * Renders a layout container: its rows one below the other, each row's cells side by side in the
 * share of their ratio, and each cell's controls one below the other.
 */
@SuppressLint("ViewConstructor")
open class ColumnLayout(
    context: Context,
    cloudApplication: AppDefinition,
    definition: LayoutContainer,
    viewModel: ViewModel?,
    private val container: FullScreenWebHost,
    private val actionsContext: ActionExecutor
) : OneControlView<LayoutContainer>(context, cloudApplication, definition, viewModel) {

    init {
        orientation = VERTICAL
    }

    override fun render() {
        // Rows take the full width and only the height their content needs, so the layout grows
        // with its rows.
        oneControl.rows.forEach { row ->
            addView(
                row.createView(context, cloudApplication, viewModel, container, actionsContext),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
        }
    }

    override fun bindData() {
        // The safe cast skips children that are not control views.
        children.forEach { (it as? OneControlView<*>)?.viewModel = viewModel }
    }

    /**
     * One row of cells; a cell's width is its ratio's share of the row.
     */
    @SuppressLint("ViewConstructor")
    open class RowView(
        context: Context,
        cloudApplication: AppDefinition,
        definition: LayoutRowControl,
        viewModel: ViewModel?,
        private val container: FullScreenWebHost,
        private val actionsContext: ActionExecutor
    ) : OneControlView<LayoutRowControl>(context, cloudApplication, definition, viewModel) {

        /**
         * The first visible cell that takes a share of the row, as of the last bind.
         */
        var firstWeightedCell: View? = null
            private set

        init {
            orientation = HORIZONTAL
        }

        override fun render() {
            // Width 0 with a weight gives each cell its ratio's share of the row. Ratios 1 and 2
            // give a third and two thirds, and a ratio of 0 leaves the cell zero wide.
            oneControl.cells.forEach { cell ->
                addView(
                    cell.createView(context, cloudApplication, viewModel, container, actionsContext),
                    LayoutParams(0, LayoutParams.MATCH_PARENT, cell.ratio.toFloat())
                )
            }
        }

        override fun bindData() {
            // Cleared first so that a cell hidden since the last bind is not kept.
            firstWeightedCell = null
            children.forEach { cell ->
                (cell as? OneControlView<*>)?.viewModel = viewModel
                // The view model goes to the cell before its visibility is read, so the check sees
                // the cell after this bind. The cast holds because render gives every cell linear
                // layout params. Example: ratios 0, 2 and 1 with the second cell hidden pick the
                // third.
                if (firstWeightedCell == null && cell.isVisible && (cell.layoutParams as LayoutParams).weight > 0) {
                    firstWeightedCell = cell
                }
            }
        }
    }

    /**
     * One cell: its controls one below the other, aligned vertically as the cell says.
     */
    @SuppressLint("ViewConstructor")
    open class CellView(
        context: Context,
        cloudApplication: AppDefinition,
        definition: LayoutRow,
        viewModel: ViewModel?,
        private val container: FullScreenWebHost,
        private val actionsContext: ActionExecutor
    ) : OneControlView<LayoutRow>(context, cloudApplication, definition, viewModel) {

        init {
            orientation = VERTICAL
        }

        override fun render() {
            // Places the stacked controls when the cell is taller than they are, as when a taller
            // neighbouring cell stretches the row, since RowView gives cells the row's full
            // height.
            gravity = when (oneControl.verticalAlignment) {
                LayoutRow.VerticalAlignment.Top -> Gravity.TOP
                LayoutRow.VerticalAlignment.Center -> Gravity.CENTER_VERTICAL
                LayoutRow.VerticalAlignment.Bottom -> Gravity.BOTTOM
            }
            oneControl.cells.forEach { control ->
                val view = control.createView(context, cloudApplication, viewModel, container, actionsContext)
                addView(view, createCellParams(view))
            }
        }

        /**
         * Layout params of a control in this cell.
         */
        open fun createCellParams(view: View): ViewGroup.LayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                // Margins are in pixels and do not merge, so two neighbouring controls are twice
                // SPACING apart, while the first sits SPACING below the cell's top.
                setMargins(0, AppConfig.SPACING, 0, AppConfig.SPACING)
            }

        override fun bindData() {
            children.forEach { (it as? OneControlView<*>)?.viewModel = viewModel }
        }
    }
}
