/*
 * Turns a layout JSON object into LayoutRowControl children and builds its Android view; for
 * footers it first synthesizes that JSON from a flat Buttons array. The init block creates rows
 * through ControlFactory and passes a row type name only when the instance is a FooterContainer,
 * so footer trees get footer row classes. createView delegates to the overridable
 * createContainerView, and FooterContainer reroutes both to a FooterField. FooterContainer.parse
 * is the footer entry point: buildFooterJson wraps each button in its own cell of a single row,
 * and the constructor then parses that JSON like any other container.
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Container for column layouts
 */
open class LayoutContainer(json: JSONObject, engineVersion: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, engineVersion, parent) {

    /**
     * Holds one entry per element of the Rows array. It stays empty when Rows is missing or any
     * element throws a JSONException, because the partly built list is never assigned.
     */
    val rows: List<LayoutRowControl>

    init {
        var rows: List<LayoutRowControl> = emptyList()
        try {
            val rowsJson = json.getJSONArray("Rows")
            // The instance check runs during superclass init but still sees the runtime subclass,
            // so a FooterContainer asks the factory for FooterRowControl rows while plain
            // containers pass null.
            rows = List(rowsJson.length()) { index ->
                ControlFactory.create(rowsJson.getJSONObject(index),
                    engineVersion, this,
                    if (this is FooterContainer) "FooterRowControl" else null) as LayoutRowControl
            }
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing LayoutContainer data. JSON: $json", e)
        }
        this.rows = rows
    }

    /**
     * Subclasses change the view by overriding createContainerView rather than this method.
     */
    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ): View = createContainerView(context, cloudApplication, viewModel, container, actionsContext)

    open fun createContainerView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor,
    ) : ColumnLayout = ColumnLayout(context, cloudApplication, this, viewModel, container, actionsContext)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because the classes must match exactly, a FooterContainer never equals a plain
        // LayoutContainer that has the same rows.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as LayoutContainer

        if (rows != other.rows) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + rows.hashCode()
        return result
    }


    /**
     * Footer variant built from button JSON. Its rows are created as footer rows and its view is a
     * FooterField.
     */
    class FooterContainer(json: JSONObject,
                          engineVersion: Int,
                          parent: ComponentElement<*>?
    ) : LayoutContainer(json, engineVersion, parent) {

        override fun createContainerView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: FullScreenWebHost,
            actionsContext: ActionExecutor,
        ): ColumnLayout {
            return createFooterView(context, cloudApplication, viewModel, container, actionsContext)
        }

        /**
         * Both this and createContainerView are overridden so that either entry point yields the
         * same FooterField.
         */
        override fun createView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: FullScreenWebHost,
            actionsContext: ActionExecutor,
        ): View {
            return createFooterView(context, cloudApplication, viewModel, container, actionsContext)
        }

        fun createFooterView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: FullScreenWebHost,
            actionsContext: ActionExecutor): FooterField {
            return FooterField(context, cloudApplication, this, container, actionsContext)
        }

        companion object {

            /**
             * Returns null when the source has no Buttons array or an empty one, or when building
             * or parsing throws a JSONException. The container it returns has no parent.
             */
            fun parse(json: JSONObject, engineVersion: Int): FooterContainer? {
                try {
                    val footerJson = buildFooterJson(json, engineVersion)
                    if (footerJson != null) {
                        return FooterContainer(footerJson, engineVersion, null)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return null
            }

            /**
             * Example: engineVersion 3 with Buttons [b0, b1] gives {VisibleBinding: true,
             * TypeInfo: FooterControl, Rows: [{TypeInfo: FooterRowControl, Cells: [{TypeInfo:
             * FooterCellControl, Controls: [b0]}, {TypeInfo: FooterCellControl, Controls:
             * [b1]}]}]}. From version 4 on, the keys are Visible and Type instead.
             */
            private fun buildFooterJson(json: JSONObject, engineVersion: Int): JSONObject? {
                val buttonsJson = json.optJSONArray("Buttons")

                if (buttonsJson == null || buttonsJson.length() == 0) {
                    return null
                }

                val footer = JSONObject()

                // Copy visible state
                val visibleProperty = if (engineVersion < 4) "VisibleBinding" else "Visible"
                // The flag is always read from Visible on the source, whatever the engine version,
                // and defaults to true when absent.
                val visible = json.optBoolean("Visible", true)
                footer.put(visibleProperty, visible)

                // Set FooterControl type
                footer.put(if (engineVersion < 4) "TypeInfo" else "Type", "FooterControl")

                // Build single footer row containing all buttons
                val rowsJson = JSONArray()
                footer.put("Rows", rowsJson)

                val rowJson = JSONObject()
                rowsJson.put(rowJson)

                rowJson.put(if (engineVersion < 4) "TypeInfo" else "Type", "FooterRowControl")
                val cellsJson = JSONArray()
                rowJson.put("Cells", cellsJson)

                val buttonsLength = buttonsJson.length()
                for (i in 0 until buttonsLength) {
                    // Entries that are not JSON objects are skipped, so ["x", b0] yields one cell.
                    // If every entry is skipped, the footer is still returned with an empty Cells
                    // array.
                    val builtJson = buttonsJson.optJSONObject(i)
                    if (builtJson != null) {
                        val cellJson = JSONObject()
                        cellJson.put(if (engineVersion < 4) "TypeInfo" else "Type", "FooterCellControl")
                        val buttonsArray = JSONArray()
                        buttonsArray.put(builtJson)
                        cellJson.put("Controls", buttonsArray)

                        cellsJson.put(cellJson)
                    }
                }

                return footer
            }
        }
    }

}
