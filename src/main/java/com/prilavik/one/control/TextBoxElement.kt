/*
 * Builds a text box description from JSON and shows it as a TextFieldView. Optional strings
 * (label, text, watermark) and alignment are read with defaults. Height, password flag and
 * keyboard type are read in strict order inside one try block, so the first missing key keeps it
 * and all later ones at their defaults. The nested KeyboardType enum turns a numeric code into a
 * keyboard kind by ordinal position. Equality and hashing cover all seven parsed values on top of
 * the parent's.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.TextFieldView
import org.json.JSONException
import org.json.JSONObject

class TextBoxElement(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {
    // region Enums
    enum class KeyboardType {
        /**
         * The order of these constants fixes the numeric codes: 0 Normal, 1 Url, 2 EMail, 3
         * Number.
         */
        Normal, Url, EMail, Number;
        companion object {
            /**
             * Looks the value up by ordinal. For example, 2 gives EMail, while 4 or more gives
             * Normal and logs a warning.
             */
            fun fromValue(value: Int) =
                if (value < values().size) values()[value]
                else KeyboardType.Normal.also {
                    AppLog.warn("Unrecognized value for TextBox.KeyboardType. Needs to be smaller than ${values().size
                    }. Actual value was: $value")
                }
        }
    }
    // endregion
    // region Local Properties
    val alignment: Alignment
    /**
     * Stays 0 when "Height" is missing.
     */
    val height: Int
    /**
     * Stays false when "Height" or "IsPassword" is missing.
     */
    val isPassword: Boolean
    /**
     * Null, not Normal, when any of the three strict keys is missing, since fromValue is then
     * never reached.
     */
    val keyboardType: KeyboardType?
    val label: String?
    val text: String?
    val watermarkText: String?
    // endregion
    // region Initialization
    init {
        // optInt gives 0 when "Alignment" is absent, so the default is Alignment.fromValue(0).
        this.alignment = Alignment.fromValue(json.optInt("Alignment"))
        this.label = json.optStringOrNull("Label")
        // Versions below 4 read "Text" and version 4 and up read "Value".
        this.text = json.optStringOrNull(if (version < 4) "Text" else "Value")
        this.watermarkText = json.optStringOrNull("WatermarkText")
        // Locals are used because vals cannot be assigned inside try and again after it; the
        // defaults here become the final values on failure.
        var height = 0
        var isPassword = false
        var keyboardType: KeyboardType? = null
        try {
            // Order matters: with Height 40 present but "IsPassword" missing, the result is height
            // 40, isPassword false and keyboardType null.
            height = json.getInt("Height")
            isPassword = json.getBoolean("IsPassword")
            keyboardType = KeyboardType.fromValue(json.getInt("KeyboardType"))
        } catch (e: JSONException) {
            // The error is logged and construction goes on with the partial values.
            AppLog.error("There was an error parsing TextBox data. JSON: $json", e)
        }

        this.height = height
        this.isPassword = isPassword
        this.keyboardType = keyboardType
    }
    // endregion
    // region Factory
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor) =
        createTextFieldView(context, cloudApplication, viewModel, container, actionsContext)

    /**
     * Only the context, app definition, this element and the view model reach the view; container
     * and actionsContext are ignored.
     */
    fun createTextFieldView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): TextFieldView {
        return TextFieldView(context, cloudApplication, this, viewModel)
    }
    // endregion
    @Suppress("DuplicatedCode")
    // region Equals
    override fun equals(other: Any?): Boolean {
        // Boxes are equal only if they are of the same runtime class, pass the parent's check, and
        // match on all seven parsed values.
        return if (this === other) true else when {
            other == null || javaClass != other.javaClass -> false
            !super.equals(other) -> false
            else -> {
                other as TextBoxElement
                this.height == other.height &&
                        this.isPassword == other.isPassword &&
                        this.alignment == other.alignment &&
                        this.keyboardType == other.keyboardType &&
                        this.label == other.label &&
                        this.text == other.text &&
                        this.watermarkText == other.watermarkText
            }
        }
    }

    /**
     * Each field is folded in with the usual 31 multiplier; the password flag adds 1 or 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + height
        // A true flag adds 1 and a false one adds 0.
        result = 31 * result + (if (isPassword) 1 else 0)
        result = 31 * result + (keyboardType?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (watermarkText?.hashCode() ?: 0)
        return result
    }
    // endregion
}
