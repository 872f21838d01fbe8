package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * Base class for the elements that run an action when used. Running one hands it to the
 * [ActionsDelegate], which reports through its result whether the action succeeded.
 */
abstract class ActionControl<out T : View> : ComponentElement<T> {
    abstract val text: String?
    abstract val image: ImageControl?
    abstract val presetStyle: Detail?
    abstract val alignment: Alignment?

    /**
     * The control type named by the definition, "Type" from version 4 on and "TypeInfo" below.
     */
    private val type: String?
    open val actionType: String
        get() = type ?: ""

    open var isEnabled = false
    open var isHandled = false
    /**
     * Set on the initial action of a screen.
     */
    var isInitial = false

    protected constructor(parent: ComponentElement<*>?) : super(parent) {
        // Controls built in code have no type, so actionType is empty.
        type = null
    }

    constructor(json: JSONObject, version: Int, parent: ComponentElement<*>?) : super(json, version, parent) {
        // Below 4 reads TypeInfo, 4 and up Type; a missing key leaves type null and actionType
        // empty.
        type = JsonUtils.getString(json, if (version < 4) "TypeInfo" else "Type")
    }

    abstract suspend fun execute(
        context: Context,
        actionsDelegate: ActionsDelegate,
        viewModel: ViewModel,
        actionResult: ActionsDelegate.ActionResult
    ): Boolean

    /**
     * Preset looks of an action's button.
     */
    enum class Detail {
        Default,
        Transparent;

        companion object {
            fun fromValue(value: Int): Detail {
                // An index at or past the end logs and falls back to Default: 0 is Default, 1
                // Transparent, 2 gives Default.
                return if (value < values().size) {
                    values()[value]
                } else {
                    AppLog.warn("Unrecognized value for PresetStyle. Needs to be smaller than " + values().size + ". Actual value was: " + value)
                    Default
                }
            }
        }
    }
}
