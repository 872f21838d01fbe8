package com.prilavik.one.data

import com.prilavik.one.utils.StringUtils
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a method call request for a viewmodel.
 *
 * An instance of this is serialized to JSON with [toJson].
 */
class MethodCallRequest {

    /**
     * Application ID for this app
     *
     */
    var appId: String? = null

    /**
     * Version of the mobile application code
     *
     */
    var appVersion: String? = null

    /**
     * Version of the client (Android app) code
     *
     */
    var clientVersion: String? = null

    /**
     * ID of the device
     *
     */
    var deviceId: String? = null

    /**
     * The ID of the logged in tenant
     *
     */
    var tenantId: String? = null

    /**
     * App category ID
     *
     */
    var categoryApplicationId: Int = 0

    /**
     * Priority
     *
     */
    var priority: Int = 0

    /**
     * Card ID, only sent if greater than 0.
     *
     */
    var cardId: Int = 0

    /**
     * Name of the method to execute.
     *
     */
    var methodName: String? = null

    /**
     * For async methods.
     *
     */
    var isAsync: Boolean = false

    /**
     * Class name, sent as prefix of [methodName]
     *
     */
    var className: String? = null

    /**
     * Descriptors of all method parameters
     *
     */
    var params: MutableList<ParameterDescriptor> = mutableListOf()

    /**
     * Initialize the [params] list from the viewmodel
     *
     */
    fun loadParams(avm: ViewModel) {
        // Replaces the list instead of clearing it, so a list handed out earlier is not changed
        // and repeated calls never add duplicates.
        params = ArrayList()

        // Parameters are copied in the order the action declares them.
        for (parameterDescriptor in avm.getAction(methodName).parameters) {
            params.add(parameterDescriptor)
        }
    }

    lateinit var requestId: UUID

    /**
     * Flags if a card is required.
     *
     */
    var isCardRequired: Boolean = false

    /**
     * The language code sent with the request.
     *
     */
    var languageCode: String? = null

    /**
     * Flags if the viewmodel is enabled.
     *
     */
    var isEnabled: Boolean = false

    /**
     * Flags if the viewmodel is visible.
     *
     */
    var isVisible: Boolean = false

    /**
     * Serializes this [MethodCallRequest] to JSON format.
     *
     * @return JSON representation as a JSONObject
     */
    fun toJson(viewModel: ViewModel): JSONObject {

        val result = JSONObject()

        try {
            result.put("AppId", appId)
            // An empty or null app version is sent as an explicit JSON null rather than an empty
            // string.
            result.put("AppVersion", if (StringUtils.isNotEmpty(appVersion)) appVersion else JSONObject.NULL)
            result.put("LanguageCode", languageCode)
            result.put("CategoryApplicationId", categoryApplicationId)
            // Sent as "<className>_<methodName>"; a null part becomes the text "null", so a null
            // class name gives "null_Foo".
            result.put("MethodName", fullMethodName())

            // Zero and negative card IDs leave the key out entirely.
            if (cardId > 0) {
                result.put("CardId", cardId)
            }

            result.put("MethodParams", buildMethodParams(viewModel))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return result
    }

    private fun fullMethodName(): String {
        return className + "_" + methodName
    }

    @Throws(JSONException::class)
    private fun buildMethodParams(viewModel: ViewModel): Any {
        val json = JSONObject()

        var valuesAdded = false

        for (param in params) {
            // Only In and Ref parameters carry values to the server; all other directions are
            // skipped.
            if (param.direction != ParamDirection.In && param.direction != ParamDirection.Ref)
                continue

            val valueString: Any
            var value: Any?
            val field: AppDataField?

            field = viewModel.getField(param.mapping)
            if (field != null) {
                value = field.value
            } else {
                // A parameter whose field is not found on the viewmodel is left out, not sent as
                // null.
                continue
            }

            // For a null value on a non-list field, numbers default to 0 and booleans to false, so
            // the key is still sent with a usable value. Every other type, and a list, becomes
            // JSON null.
            if (value == null) {
                if (field.isNullable) {
                    valueString = JSONObject.NULL
                } else {
                    val dataType = field.dataType
                    valueString = if (dataType != null) when (dataType) {
                        FieldType.Int, FieldType.Decimal, FieldType.Double, FieldType.Long -> 0
                        FieldType.Boolean -> false
                        FieldType.Text, FieldType.Password, FieldType.Custom, FieldType.Phone,
                        FieldType.Email, FieldType.DateTime, FieldType.BandAid, FieldType.Byte,
                        FieldType.NOTHING -> JSONObject.NULL
                    } else {
                        JSONObject.NULL
                    }

                }
            } else {
                // Nested viewmodels are serialized through their own toJson, both inside lists and
                // as single values. Other elements are put into the array unchanged.
                if (field.isNullable && value is ArrayList<*>) {
                    val json2 = JSONArray()
                    for (arrayElement in value) {
                        json2.put(if (arrayElement is ViewModel) arrayElement.toJson() else arrayElement)
                    }
                    value = json2
                } else if (value is ViewModel) {
                    value = value.toJson()
                }
                valueString = value
            }

            json.put(param.name, valueString)
            valuesAdded = true
        }

        // If no parameter produced a value, MethodParams is JSON null rather than an empty object.
        return if (valuesAdded) {
            json
        } else {
            JSONObject.NULL
        }
    }

}
