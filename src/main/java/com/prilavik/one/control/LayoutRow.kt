/*
 * Models one cell of a layout row: it reads a vertical alignment, a ratio and child controls from
 * JSON, and builds a ColumnLayout.CellView for them. createView goes through the overridable
 * createCellView, which the Footer subclass replaces with a footer button container. The ratio
 * feeds the enclosing LayoutRowControl's cellsTotalRatio.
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

open class LayoutRow(json: JSONObject, engineVersion: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, engineVersion, parent) {

    /**
     * Children come from the Controls key through ControlFactory.tryCreate. The list is empty if
     * that key is missing or any element throws a JSONException.
     */
    val cells: List<ComponentElement<*>>
    val verticalAlignment: VerticalAlignment
    val ratio: Int

    init {
        // A missing key reads as 0, which maps to Top.
        verticalAlignment = VerticalAlignment.fromIndex(json.optInt("VerticalAlignment"))
        // Defaults to 1, so a cell without Ratio counts as one share in the parent row's total.
        ratio = json.optInt("Ratio", 1)
        var cells: List<ComponentElement<*>> = emptyList()
        try {
            val cellsJson = json.getJSONArray("Controls")
            cells = List(cellsJson.length()) {ControlFactory.tryCreate(
                cellsJson.getJSONObject(it),
                engineVersion,
                this
            )}
        } catch (e: JSONException) {
            AppLog.error(String.format("There was an error parsing LayoutRow data. JSON: %s", json.toString()), e)
        }
        this.cells = cells
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ): View = createCellView(context, cloudApplication, viewModel, container, actionsContext)

    open fun createCellView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ) : ColumnLayout.CellView = ColumnLayout.CellView(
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

        other as LayoutRow

        if (ratio != other.ratio) return false
        if (verticalAlignment != other.verticalAlignment) return false
        if (cells != other.cells) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + cells.hashCode()
        result = 31 * result + verticalAlignment.hashCode()
        result = 31 * result + ratio
        return result
    }

    enum class VerticalAlignment {
        Top, Center, Bottom;

        companion object {

            /**
             * Maps 0, 1 and 2 to Top, Center and Bottom by declaration order. An index of 3 or
             * more logs a warning and falls back to Top; for example, 5 gives Top.
             */
            fun fromIndex(index: Int): VerticalAlignment {
                return if (index < values().size) {
                    values()[index]
                } else {
                    AppLog.warn("Unrecognized value for Cell.VerticalAlignment. Needs to be smaller than " + values().size + ". Actual value was: " + index)
                    Top
                }
            }
        }
    }

    /**
     * Cell used inside footer rows. Only its view differs: it is a
     * FooterField.FooterButtonContainer.
     */
    class Footer(json: JSONObject,
                          engineVersion: Int,
                          parent: ComponentElement<*>?) : LayoutRow(json, engineVersion, parent) {

        override fun createCellView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: FullScreenWebHost,
            actionsContext: ActionExecutor,
        ): ColumnLayout.CellView = FooterField.FooterButtonContainer(
            context,
            cloudApplication,
            this,
            container,
            actionsContext
        )

    }
}
