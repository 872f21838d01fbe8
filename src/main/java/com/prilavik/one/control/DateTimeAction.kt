/*
 * DateTimeAction parses alignment, label, value and a date/time mode from JSON and is shown as a
 * DateTimeFieldView. The mode is set once during initialization and cannot be changed from outside
 * the class afterward. createView forwards to createDateTimeView, which hands this element, the
 * app definition and the view model to the field.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.DateTimeFieldView
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONException
import org.json.JSONObject

class DateTimeAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<View>(json, version, parent) {

    /**
     * optInt yields 0 when "Alignment" is absent or not a number, so fromValue receives 0 in that
     * case.
     */
    val alignment : Alignment = Alignment.fromValue(json.optInt("Alignment"))
    val label = JsonUtils.optString(json, "Label")
    /**
     * Remains null when "Mode" could not be read as an int.
     */
    var mode: DateTimeMode? = null
        private set
    val value = JsonUtils.optString(json, "Value")

    enum class DateTimeMode {
        Date,
        DateTime,
        Time;

        companion object {
            /**
             * Maps by ordinal: 0 is Date, 1 DateTime, 2 Time; an index of 5 logs a warning and
             * falls back to Date.
             */
            fun fromIndex(index: Int): DateTimeMode {
                return if (index < DateTimeMode.values().size) {
                    DateTimeMode.values()[index]
                } else {
                    AppLog.warn("Unrecognized value for Date.Mode. Needs to be smaller than " + DateTimeMode.values().size + ". Actual value was: " + index)
                    DateTimeMode.Date
                }
            }
        }
    }

    init {

        try {
            // getInt throws JSONException when the key is missing or not numeric; the catch logs
            // the whole JSON and leaves mode null.
            mode = DateTimeMode.fromIndex(json.getInt("Mode"))
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing DateTime data. JSON: " + json.toString(), e)
        }

    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): View {
        return createDateTimeView(context, cloudApplication, viewModel, container, actionsContext)
    }

    /**
     * Returns the concrete DateTimeFieldView; the container and actions context are not passed to
     * it.
     */
    fun createDateTimeView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): DateTimeFieldView {
        return DateTimeFieldView(context, this, cloudApplication, viewModel)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as DateTimeAction

        if (alignment != other.alignment) return false
        if (mode != other.mode) return false
        if (label != other.label) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Alignment is non-null and hashed directly, while label, mode and value contribute 0 when
     * null.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (mode?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

}
