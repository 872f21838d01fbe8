/*
 * Extends a list element with two optional actions, remove and select, each built through
 * ControlFactory from its own JSON object when that object is present.
 */
package com.prilavik.one.control

import org.json.JSONObject

class ListItemControl(json: JSONObject, engineVersion: Int, parent: ComponentElement<*>?) : ListElement(json, engineVersion, parent) {

    /**
     * Null when the item JSON has no RemoveAction object.
     */
    val removeAction: ActionControl<*>?
    val selectAction: ActionControl<*>?

    init {
        var removeAction: ActionControl<*>? = null
        var selectAction: ActionControl<*>? = null

        val removeActionJson = json.optJSONObject("RemoveAction")
        if (removeActionJson != null) {
            removeAction = ControlFactory.create(removeActionJson, engineVersion, this) as ActionControl<*>
        }

        // Engine versions below 4 store the select action under SelectActionField.
        val selectActionJson = json.optJSONObject(if (engineVersion < 4) "SelectActionField" else "SelectAction")
        if (selectActionJson != null) {
            selectAction = ControlFactory.create(selectActionJson, engineVersion, this) as ActionControl<*>
        }

        this.removeAction = removeAction
        this.selectAction = selectAction
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ListItemControl

        if (removeAction != other.removeAction) return false
        if (selectAction != other.selectAction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Calling hashCode on a nullable reference uses Kotlin's extension function, which returns
        // 0 for null, so an absent action hashes as 0.
        result = 31 * result + removeAction.hashCode()
        result = 31 * result + selectAction.hashCode()
        return result
    }

}
