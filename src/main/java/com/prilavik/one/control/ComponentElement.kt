/*
 * Defines the abstract base for screen elements that are read from a JSON screen definition and
 * turned into Android views. It also holds two enums that map style names and alignment indexes
 * onto text appearance and gravity. Subclasses call the JSON constructor, which picks the id and
 * visibility keys by definition version, and then override createView to build their concrete
 * view. At this level, equality and hashing cover only the id and visibility binding, so
 * subclasses chain to super and add their own fields.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.TextUtils
import com.prilavik.one.utils.applyTextStyle
import com.prilavik.one.views.FullScreenWebHost
import org.json.JSONObject

/**
 * Base class for all the elements that can be placed on a screen.
 *
 * @property id An id of the component element.
 * @property visibleBinding A state on the local control, which the visibility of the component can be bound to.
 * */
abstract class ComponentElement<out T : View> private constructor(
    open val id: String?,
    open val visibleBinding: String?,
    /**
     * A reference to the parent component element. Can be null.
     * */
    val parent: ComponentElement<*>?
) {

    /**
     * Leaves id and visibility binding null, for elements that are built in code rather than
     * parsed from JSON.
     */
    protected constructor(parent: ComponentElement<*>?) : this(null, null, parent)

    /**
     * The visibility key depends on the definition version: version 3 reads "VisibleBinding",
     * while version 4 and above read "Visible".
     */
    constructor(json: JSONObject, version: Int, parent: ComponentElement<*>?) : this(
        JsonUtils.getString(json, "Id"),
        JsonUtils.getString(json, if (version < 4) "VisibleBinding" else "Visible"),
        parent
    )

    /**
     * Create an Android view for the component element.
     * */
    abstract fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: FullScreenWebHost,
        actionsContext: ActionExecutor
    ): T

    /**
     * Available font styles for text views.
     * */
    enum class TextStyle {
        Text,
        FadedText,
        HighlightedText,
        Headline1,
        Headline2,
        SubTitle,
        Title,
        SubHeadline,
        TextBold,
        SmallPrinted,
        PrimaryHeadline,
        ActionableText,
        BBCode;

        /**
         * Only six styles have their own branch. The other seven, including BBCode, fall into else
         * and get exactly the same appearance, line spacing and font as Text.
         */
        fun applyStyle(textView: TextView) {
            when (this) {
                ActionableText -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_ActionableText,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_REGULAR
                )
                TextBold -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_Bold,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_SEMIBOLD
                )
                SmallPrinted -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_SmallPrinted,
                    R.dimen.style_small_printed_line_multiplier,
                    TextUtils.OPEN_SANS_LIGHT
                )
                SubHeadline -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_SubHeadline,
                    R.dimen.style_headline_line_multiplier,
                    TextUtils.SOURCE_SANS_PRO_REGULAR
                )
                PrimaryHeadline -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_PrimaryHeadline,
                    R.dimen.style_headline_line_multiplier,
                    TextUtils.SOURCE_SANS_PRO_REGULAR
                )
                Text -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_Text,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_LIGHT
                )
                else -> textView.applyTextStyle(
                    R.style.TextAppearance_Prilavik_Text,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_LIGHT
                )
            }
        }

        companion object {
            /**
             * Matching uses valueOf, so it is case sensitive: "textbold" is not found, so it logs
             * a warning and gives Text. Null also gives Text, but without a warning.
             */
            fun fromName(name: String?): TextStyle {
                return if (name != null) {
                    try {
                        valueOf(name)
                    } catch (e: IllegalArgumentException) {
                        AppLog.warn("Unrecognized value for Style: $name")
                        Text
                    }
                } else {
                    Text
                }
            }
        }
    }

    /**
     * Horizontal alignments for texts.
     * */
    enum class Alignment {
        Left,
        Center,
        Right;

        /**
         * START and END follow the layout direction, so Left lands on the right in a right-to-left
         * layout; Center affects only the horizontal axis.
         */
        fun toGravity(): Int {
            return when (this) {
                Left -> Gravity.START
                Center -> Gravity.CENTER_HORIZONTAL
                Right -> Gravity.END
            }
        }

        companion object {

            /**
             * The value is the position in declaration order: 0 is Left, 1 is Center and 2 is
             * Right. A value of 3 or higher logs a warning and falls back to Left.
             */
            fun fromValue(value: Int): Alignment {
                return if (value < values().size) {
                    values()[value]
                } else {
                    AppLog.warn("Unrecognized value for Alignment. Needs to be smaller than " + values().size + ". Actual value was: " + value)
                    Alignment.Left
                }
            }
        }
    }

    // region Object overrides

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means instances of two different subclasses never compare
        // equal, even when they share an id and binding.
        if (other == null || javaClass != other.javaClass) return false

        other as ComponentElement<*>

        // The parent reference is left out, so elements with the same id and binding under
        // different parents are equal at this level.
        if (id != other.id) return false
        return visibleBinding == other.visibleBinding
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        // The nullable-receiver hashCode gives 0 for a null binding, matching how a null id is
        // handled on the line above.
        result = 31 * result + visibleBinding.hashCode()
        return result
    }

    // endregion
}
