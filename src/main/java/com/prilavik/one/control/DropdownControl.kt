/*
 * Parses a dropdown control description from JSON and renders it as an AppPickerField. Some keys
 * depend on the format version. Below 4, the selection action and selected member come from
 * "SelectActionField" and "SelectedMember". From 4 on, they come from "SelectAction" and
 * "SelectedItem". Equality and hashing extend the superclass result with alignment, display
 * member, label, action and selected member.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.AppPickerField
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

class DropdownControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) : DataSourceAction<AppPickerField>(json, version, parent) {
    /**
     * optInt yields 0 when "Alignment" is absent, so a missing key becomes whatever
     * Alignment.fromValue returns for 0.
     */
    val alignment: ComponentElement.Alignment = ComponentElement.Alignment.fromValue(json.optInt("Alignment"))
    val displayMember = JsonUtils.getString(json, "DisplayMember")
    val label = JsonUtils.getString(json, "Label")
    /**
     * The nested action is built by ControlFactory with this dropdown as its parent. A missing
     * object leaves action null, and a non-action result makes the cast throw.
     */
    val action = json.optJSONObject(if (version < 4) "SelectActionField" else "SelectAction")?.let { ControlFactory.createControl(it, version, this) as ActionControl<*> }
    val selectedMember = JsonUtils.getString(json, if (version < 4) "SelectedMember" else "SelectedItem")
    val watermarkText = JsonUtils.getString(json, "WatermarkText")

    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): AppPickerField {
        return AppPickerField(context, this, cloudApplication, viewModel, actionsContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as DropdownControl

        if (alignment != other.alignment) return false
        if (displayMember != other.displayMember) return false
        if (label != other.label) return false
        if (action != other.action) return false
        if (selectedMember != other.selectedMember) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + (displayMember?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (selectedMember?.hashCode() ?: 0)
        return result
    }
}
