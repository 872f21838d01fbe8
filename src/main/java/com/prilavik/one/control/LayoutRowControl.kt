/*
 * Models one row of a column layout: it parses its Cells into LayoutRow children and sums their
 * ratios once, at construction. The FooterRow subclass makes the factory build footer cell types,
 * and it renders as a FooterField.FooterButtonField instead of a ColumnLayout.RowView.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.views.ColumnLayout
import com.prilavik.one.views.FooterField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONException
import org.json.JSONObject

open class LayoutRowControl(json: JSONObject, engineVersion: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, engineVersion, parent) {

    /**
     * Filled from Cells. It is left empty when the key is missing or any element throws a
     * JSONException.
     */
    val cells: List<LayoutRow>
    val cellsTotalRatio: Int

    init {
        var cells: List<LayoutRow> = emptyList()
        try {
            val cellsJson = json.getJSONArray("Cells")
            // The runtime type check sees FooterRow even during base-class init, so footer rows
            // request FooterCellControl cells.
            cells = List(cellsJson.length()) { ControlFactory.create(
                cellsJson.getJSONObject(it),
                engineVersion,
                this,
                if (this is FooterRow) "FooterCellControl" else null
            ) as LayoutRow }
        } catch (e: JSONException) {
            AppLog.error(String.format("There was an error parsing LayoutRow data. JSON: %s", json.toString()), e)
        }

        this.cells = cells


        // Precalculate total ratio value
        var totalRatio = 0
        for (cell in this.cells) {
            totalRatio += cell.ratio
        }
        cellsTotalRatio = totalRatio
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ): View = createRowView(context, cloudApplication, viewModel, container, actionsContext)

    open fun createRowView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ) : ColumnLayout.RowView = ColumnLayout.RowView(
        context,
        cloudApplication,
        this,
        viewModel,
        container,
        actionsContext
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as LayoutRowControl

        // The total is compared first as a cheap early exit; equal cells already imply an equal
        // total.
        if (cellsTotalRatio != other.cellsTotalRatio) return false
        if (cells != other.cells) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + cellsTotalRatio
        result = 31 * result + cells.hashCode()
        return result
    }

    /**
     * Row used inside a FooterContainer; only the view it builds differs from the base row.
     */
    class FooterRow(json: JSONObject,
                          engineVersion: Int,
                          parent: ComponentElement<*>?) : LayoutRowControl(json, engineVersion, parent) {

        override fun createRowView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: FullScreenWebHost,
            actionsContext: ActionExecutor,
        ): ColumnLayout.RowView = FooterField.FooterButtonField(
            context,
            cloudApplication,
            this,
            container,
            actionsContext
        )

    }
}
