/*
 * Parses the JSON for a formatted field into action controls, image controls, texts paired with
 * styles, and layout flags derived from a numeric template index, then hands itself to
 * FormattedFieldView to be drawn. Property initializers and the init block run in source order, so
 * actions and the flag fields are set up before init reads and writes them. A JSONException while
 * parsing images, texts or the template is logged and leaves that part null, or the flags false,
 * instead of failing construction. Equality and hashing cover the parsed lists and all four flags
 * on top of the parent's.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.views.FormattedFieldView
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONException
import org.json.JSONObject

/**
 * Data model class for Formatted Field component.
 *
 * This class contains Images and Styled text
 *
 */
class FormattedData(json: JSONObject, version: Int, parent: ComponentElement<*>?) :
    ComponentElement<View>(json, version, parent) {
    /**
     * Null when the JSON has no Actions array; null factory results are dropped, so the list may
     * be shorter than the array. Unlike the parts below it is not wrapped in a try, and it must
     * stay declared above the init block because the TaskList branch reads it.
     */
    private val actions: List<ActionControl<*>>? = json.optJSONArray("Actions")?.let { arraySet ->
        List(arraySet.length()) { i ->
            ControlFactory.create(arraySet.getJSONObject(i), version, this@FormattedData) as ActionControl<*>?
        }.filterNotNull()
    }

    val images: List<ImageControl>? =
        try {
            // Version below 4 uses the key Image, later versions use Images; each entry goes
            // through the factory with Image as an extra argument. Any JSONException makes the
            // whole list null rather than partial.
            json.optJSONArray(if (version < 4) "Image" else "Images")?.let { arraySet ->
                List(arraySet.length()) { i -> ControlFactory.create(arraySet.getJSONObject(i), version, this@FormattedData, "Image") as ImageControl? }
                    .filterNotNull()
            }
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing image controls for Formatted data. JSON: $json", e)
            null
        }
    val styledTexts: List<StyledText>? =
        try {
            // Pairs Text and Styles by index: with 3 Text entries and 2 Styles, the first two get
            // their named styles and the third falls back to TextStyle.Text.
            json.optJSONArray("Text")?.let { textSet ->
                val styleSet = json.optJSONArray("Styles")
                List(textSet.length()) { i ->
                    if (styleSet == null || i >= styleSet.length()) {
                        AppLog.warn("Mismatch in formatted field style and text data. JSON: $json")
                    }
                    val style = styleSet?.run {
                        if (i < this.length()) TextStyle.fromName(this.getString(i)) else null
                    } ?: TextStyle.Text
                    StyledText(
                        text = textSet.getString(i),
                        style = style
                    )
                }
            }
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing text styling information for Formatted data. JSON: $json", e)
            null
        }

    /**
     * Stored JSON values are positions in this declaration order, so inserting or reordering
     * entries changes their meaning: index 7 is ImageLeft1Row and index 19 is TaskList.
     */
    private enum class TemplateStyle {
        ImageLeftMultilineText, // Image left | Text
        ImageRightMultilineText, // Image right | Text
        MultilineText, // Text
        NoImage1Row, // Text (1 row)
        NoImage2Rows, // Text (2 rows)
        NoImage3Rows, // Text (3 rows)
        NoImage4Rows, // Text (4 rows)
        ImageLeft1Row, // Image left | Text (1 row)
        ImageLeft2Rows, // Image left | Text (2 rows)
        ImageLeft3Rows, // Image left | Text (3 rows)
        ImageLeft4Rows, // Image left | Text (4 rows)
        ImageRight1Row, // Image right | Text (1 row)
        ImageRight2Rows, // Image right | Text (2 rows)
        ImageRight3Rows, // Image right | Text (3 rows)
        ImageRight4Rows, // Image right | Text (4 rows)
        ImageLeftAndRight1Row, // Image left | Text (1 row) | Image right
        ImageLeftAndRight2Rows, // Image left | Text (2 rows) | Image right
        ImageLeftAndRight3Rows, // Image left | Text (3 rows) | Image right
        ImageLeftAndRight4Rows, // Image left | Text (4 rows) | Image right
        TaskList;

        companion object {
            /**
             * An index of 20 or more logs a warning and falls back to ImageLeftMultilineText.
             */
            fun fromIndex(index: Int): TemplateStyle =
                if (index < entries.size) {
                    entries[index]
                } else {
                    AppLog.warn(
                        "Unrecognized value for FormattedData.TemplateStyle. " +
                            "Needs to be smaller than ${entries.size}. " +
                            "Actual value was: $index"
                    )
                    ImageLeftMultilineText
                }
        }
    }

    /**
     * These fields must stay above the init block; because initializers and init blocks run in
     * source order, a false initializer placed after init would overwrite what init sets.
     */
    private var multilineText = false

    var imageOnLeft = false
        private set
    var imageOnRight = false
        private set
    private var taskList = false
    /**
     * Every flag starts false, so each branch only needs to set the true ones; a missing
     * TemplateStyle key throws JSONException here, is logged, and leaves all flags false. The row
     * count in a template name is not stored: the four row variants of each kind set identical
     * flags.
     */
    init {
        try {
            json.getInt("TemplateStyle").also {
                when (TemplateStyle.fromIndex(it)) {
                    TemplateStyle.ImageLeftMultilineText -> {
                        imageOnLeft = true
                        multilineText = true
                    }
                    TemplateStyle.ImageRightMultilineText -> {
                        imageOnRight = true
                        multilineText = true
                    }
                    TemplateStyle.MultilineText -> {
                        multilineText = true
                    }
                    TemplateStyle.NoImage2Rows -> {
                        imageOnLeft = false
                        imageOnRight = false
                        multilineText = false
                    }
                    TemplateStyle.NoImage1Row -> {
                        imageOnLeft = false
                        imageOnRight = false
                        multilineText = false
                    }
                    TemplateStyle.NoImage3Rows -> {
                        imageOnLeft = false
                        imageOnRight = false
                        multilineText = false
                    }
                    TemplateStyle.NoImage4Rows -> {
                        imageOnLeft = false
                        imageOnRight = false
                        multilineText = false
                    }
                    TemplateStyle.ImageLeft1Row, TemplateStyle.ImageLeft2Rows, TemplateStyle.ImageLeft3Rows, TemplateStyle.ImageLeft4Rows -> {
                        imageOnLeft = true
                    }
                    TemplateStyle.ImageRight1Row, TemplateStyle.ImageRight2Rows, TemplateStyle.ImageRight3Rows, TemplateStyle.ImageRight4Rows -> {
                        imageOnRight = true
                    }
                    TemplateStyle.ImageLeftAndRight1Row, TemplateStyle.ImageLeftAndRight2Rows, TemplateStyle.ImageLeftAndRight3Rows, TemplateStyle.ImageLeftAndRight4Rows -> {
                        imageOnLeft = true
                        imageOnRight = true
                    }
                    TemplateStyle.TaskList -> {
                        imageOnLeft = true
                        multilineText = true
                        // Counts as a task list only when at least one action was parsed;
                        // otherwise this template sets the same flags as ImageLeftMultilineText.
                        taskList = !actions.isNullOrEmpty()
                    }
                }
            }
        } catch (e: JSONException) {
            AppLog.error("There was an error parsing template style information for Formatted data. JSON: $json", e)
        }
    }


    /**
     * Compared by value, so FormattedData.equals can compare styledTexts lists element by element.
     */
    class StyledText(val text: String?, val style: TextStyle?) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as StyledText

            if (text != other.text) return false
            if (style != other.style) return false

            return true
        }

        override fun hashCode(): Int {
            var result = text?.hashCode() ?: 0
            result = 31 * result + (style?.hashCode() ?: 0)
            return result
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
     * The container and actionsContext arguments are not used; the view receives only the context,
     * app definition, this model and the view model.
     */
    fun buildView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): FormattedFieldView =
        FormattedFieldView(context, cloudApplication, this, viewModel)

    /**
     * Requires the exact same class and the parent's equality, then compares all flags and parsed
     * lists; hashCode below mixes the same fields, so equal instances hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as FormattedData

        if (imageOnLeft != other.imageOnLeft) return false
        if (imageOnRight != other.imageOnRight) return false
        if (multilineText != other.multilineText) return false
        if (taskList != other.taskList) return false
        if (actions != other.actions) return false
        if (images != other.images) return false
        if (styledTexts != other.styledTexts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (actions?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (styledTexts?.hashCode() ?: 0)
        result = 31 * result + (if (imageOnLeft) 1 else 0)
        result = 31 * result + (if (imageOnRight) 1 else 0)
        result = 31 * result + (if (multilineText) 1 else 0)
        result = 31 * result + (if (taskList) 1 else 0)
        return result
    }
}
