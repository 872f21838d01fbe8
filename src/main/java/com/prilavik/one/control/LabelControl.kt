/*
 * Reads a label element's alignment, format, label, style and text from JSON and hands itself to
 * LabelControlView for display. Integer keys that are missing read as 0 through optInt, which maps
 * Format to Normal. isBBCode reports BBCode when either the format or the style says so, and
 * equality covers all five parsed fields.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.LabelControlView
import org.json.JSONObject

class LabelControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<View>(json, version, parent) {
    /**
     * optInt returns 0 when Alignment is missing, so fromValue receives 0 in that case.
     */
    val alignment: Alignment = Alignment.fromValue(json.optInt("Alignment"))
    private val format: LabelFormat = LabelFormat.fromIndex(json.optInt("Format"))
    val label: String? = JsonUtils.getString(json, "Label")
    val style: TextStyle = TextStyle.fromName(JsonUtils.getString(json, "Style"))
    val text: String? = JsonUtils.getString(json, "Text")

    /**
     * Index 0 is Normal and 1 is BBCode; 2 or more logs a warning and falls back to Normal.
     */
    enum class LabelFormat {
        Normal,
        BBCode;

        companion object {
            fun fromIndex(index: Int): LabelFormat =
                if (index < entries.size) {
                    entries[index]
                } else {
                    AppLog.warn(
                        "Unrecognized value for Label.Format. " +
                            "Needs to be smaller than ${entries.size}. " +
                            "Actual value was: $index"
                    )
                    Normal
                }
        }
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View = buildView(context, cloudApplication, viewModel, container, actionsContext)

    /**
     * container and actionsContext are not passed on; the view gets only the context, app
     * definition, this model and the view model.
     */
    fun buildView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): LabelControlView =
        LabelControlView(
            context = context,
            app = cloudApplication,
            model = this,
            viewModel = viewModel
        )

    /**
     * True when either source says BBCode, so a Normal format with BBCode style still counts.
     */
    fun isBBCode(): Boolean = format == LabelFormat.BBCode || style == TextStyle.BBCode

    /**
     * Requires the exact same class and the parent's equality, then compares all five parsed
     * fields; hashCode combines the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as LabelControl

        if (alignment != other.alignment) return false
        if (format != other.format) return false
        if (style != other.style) return false
        if (label != other.label) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + format.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + style.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        return result
    }
}
