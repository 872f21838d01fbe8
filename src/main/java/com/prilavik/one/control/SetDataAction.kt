/*
 * Reads Field, Value, DataType, Validate and RefreshScreen from JSON and, when executed, hands
 * itself to the delegate's executeSetDataAction. The DataType integer is mapped to the SetDataType
 * enum by declaration order.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class SetDataAction(json: JSONObject, version: Int, parent: ComponentElement<*>?) : TextAction(json, version, parent) {
    val field = JsonUtils.getString(json, "Field")
    val value = JsonUtils.getString(json, "Value")
    /**
     * A missing or non-integer "DataType" is logged and leaves dataType null instead of failing
     * construction. The private setter keeps changes inside this class.
     */
    var dataType = try { SetDataType.fromIndex(json.getInt("DataType")) } catch (je : JSONException) { AppLog.error("There was an error parsing SetDataAction data. JSON: ${json.toString()}", je); null}
        private set
    /**
     * From version 4 on, "Validate" is required: getBoolean throws JSONException when it is
     * absent, which aborts construction. Older versions always use false.
     */
    private val validate = if (version >= 4) json.getBoolean("Validate") else false
    /**
     * optBoolean gives false when "RefreshScreen" is absent.
     */
    private val refreshScreen = json.optBoolean("RefreshScreen")

    override suspend fun execute(context: Context, actionsDelegate: ActionsDelegate, viewModel: ViewModel, actionResult: ActionsDelegate.ActionResult): Boolean {
        return actionsDelegate.executeSetDataAction(context, this, viewModel, actionResult)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as SetDataAction

        if (validate != other.validate) return false
        if (refreshScreen != other.refreshScreen) return false
        if (dataType != other.dataType) return false
        if (field != other.field) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + field.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + (dataType?.hashCode() ?: 0)
        result = 31 * result + validate.hashCode()
        result = 31 * result + refreshScreen.hashCode()
        return result
    }

    enum class SetDataType {
        Custom, Null, DateTimeNow, DateTimeMin, DateTimeMax, IntMax, IntMin, IntZero, True, False, EmptyString, EmptyGuid;
        companion object {
            /**
             * Maps by declaration order: 0 is Custom, 2 is DateTimeNow and 11 is EmptyGuid. With
             * 12 values, any index of 12 or more logs a warning and falls back to Custom.
             */
            fun fromIndex(index: Int) : SetDataType {
                return if (index < SetDataType.values().size) {
                    SetDataType.values()[index]
                } else {
                    AppLog.warn("Unrecognized value for SetData.DataType. Needs to be smaller than ${SetDataType.values().size}. Actual value was: $index")
                    Custom
                }
            }
        }
    }
}
