/*
 * Wraps a control built from the same JSON as a "V4Action" and forwards its style, text, image and
 * alignment to that control, so this element shows whatever the wrapped action shows. A "Label"
 * string is read only for versions below 4; from version 4 on, label is always null. Equality and
 * hashing add the label and the wrapped action on top of the parent's checks.
 */
package com.prilavik.one.control

import android.view.View
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

abstract class LabeledActionElement<out T : View>(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ActionControl<@UnsafeVariance T>(json, version, parent) {
    // region Local Properties
    val label: String? = if (version < 4) json.optStringOrNull("Label") else null
    /**
     * Set once in init and never changed afterwards; null when the factory result is not an
     * ActionControl.
     */
    private var action: ActionControl<*>? = null
    // endregion
    // region Properties
    override val presetStyle get() = action?.presetStyle
    /**
     * With no wrapped action, the getters here fall back to an empty string, a null image or
     * style, and Center alignment.
     */
    override val text get() = action?.text ?: ""
    override val image get() = action?.image
    override val alignment get() = action?.alignment ?: Alignment.Center
    // endregion
    // region Initialization
    init {
        // Reads the same JSON object with the "V4Action" argument rather than a child object, so
        // both controls share one source.
        action = try {
            ControlFactory.tryCreate(json, version, "V4Action") as ActionControl<*>
        } catch (e: ClassCastException) {
            AppLog.error("${javaClass.name} needs to be compatible to Actions in V4 and up. JSON: ${json.toString()}", e)
            null
        }
    }
    // endregion
    // region Equals
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else when {
            other == null || javaClass != other.javaClass -> false
            !super.equals(other) -> false
            else -> {
                other as LabeledActionElement<*>
                this.label == other.label && this.action == other.action
            }
        }
    }

    /**
     * Covers the same label and action that equals compares, so equal elements hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        return result
    }
    // endregion
}
