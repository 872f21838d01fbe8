/*
 * Inflates a search box layout whose EditText reports typing through a TextChangeWatcher built
 * with the text box, this control and the application's view model. Pressing the custom IME action
 * or tapping the search button hides the keyboard and launches the optional action in GlobalScope
 * through the ActionExecutor. The listener therefore returns at once and the action is not bound
 * to the view's lifecycle. The action key is "Action" below version 4 and "SearchAction" from 4
 * on.
 */
package com.prilavik.one.control

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.TextChangeWatcher
import com.prilavik.one.views.FullScreenWebHost
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SearchControl(json: JSONObject, version: Int, parent: ComponentElement<*>?) : ComponentElement<View>(json, version, parent) {
    val searchText = JsonUtils.getString(json, "SearchText")
    /**
     * The cast to ActionControl<*> throws if the factory builds another kind of control. Without
     * the key, action stays null and both triggers do nothing beyond hiding the keyboard.
     */
    val action = json.optJSONObject(if (version < 4) "Action" else "SearchAction")?.let { ControlFactory.createControl(it, version, this) as ActionControl<*> }
    private val watermarkText = JsonUtils.getString(json, "WatermarkText")

    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: FullScreenWebHost, actionsContext: ActionExecutor): FrameLayout {
        return buildLayout(context, cloudApplication, actionsContext)
    }

    /**
     * The extension receiver is this same control, so watermarkText and action read here are its
     * own fields.
     */
    private fun SearchControl.buildLayout(context: Context, cloudApplication: AppDefinition, actionsContext: ActionExecutor): FrameLayout {
        // With a null root the inflated layout's root layout_* attributes are not applied until a
        // parent adds it.
        val searchLayout = LayoutInflater.from(context).inflate(R.layout.search_microapp, null) as FrameLayout
        val textBox = searchLayout.findViewById<View>(R.id.search_input) as EditText
        // A null or empty watermark falls back to the app's default search hint string.
        textBox.hint = if (watermarkText?.isNotEmpty() == true) watermarkText else context.getString(R.string.search_text)
        textBox.addTextChangedListener(TextChangeWatcher(textBox, this, cloudApplication.viewModel))
        textBox.setOnEditorActionListener { _, actionId, _ ->
            // 100 is the custom IME action id of the search input
            if (actionId == 100) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(textBox.windowToken, 0)
                action?.let { GlobalScope.launch { actionsContext.executeAction(it) } }
            }
            // Returning false reports the event as unhandled, so the editor's default handling
            // still runs after the action is launched.
            false
        }
        (searchLayout.findViewById<View>(R.id.search_button) as ImageButton).run {
            // SRC_ATOP tints only the icon's opaque pixels grey and keeps its shape.
            drawable.setColorFilter(0xFFB3B3B3.toInt(), PorterDuff.Mode.SRC_ATOP)
            setOnClickListener {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(textBox.windowToken, 0)
                action?.let { GlobalScope.launch { actionsContext.executeAction(it) } }
            }
        }
        return searchLayout
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as SearchControl

        if (searchText != other.searchText) return false
        if (action != other.action) return false
        if (watermarkText != other.watermarkText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + searchText.hashCode()
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (watermarkText?.hashCode() ?: 0)
        return result
    }
}
