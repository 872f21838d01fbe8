/*
 * Shows a text control as a full-width, transparent-background button with gray text. A click
 * starts the control's action in a coroutine through the supplied ActionExecutor. render inflates
 * the layout and wires the click listener, and bindData sets the resolved text. render must run
 * first, because textView is late-initialised there.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.TextControl
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.image.ImageUtils
import kotlinx.coroutines.launch

class TextControlView(
    context: Context,
    cloudApplication: AppDefinition,
    model: TextControl,
    viewModel: ViewModel?,
    private val actionsContext: ActionExecutor
) : OneControlView<TextControl>(context, cloudApplication, model, viewModel),
    FieldView {

    companion object {
        /**
         * 20 dp converted to pixels once for the class and used as both top and bottom padding of
         * the button.
         */
        private val buttonPadding = ImageUtils.dpToPx(20)
    }

    lateinit var textView: TextView

    init {
        setFullWidthLayoutFlag(true)
    }

    override fun render() {
        LinearLayout.inflate(context, R.layout.app_button_field, this)

        textView = findViewById(R.id.app_button_text)
        textView.setTextColor(ContextCompat.getColor(context, R.color.gray_text))
        findViewById<View>(R.id.app_button).apply {
            setBackgroundResource(R.drawable.button_transparent_background)
            setOnClickListener {
                launch {
                    actionsContext.executeAction(
                        oneControl as ActionControl<TextControlView>,
                        viewModel
                    )
                }
            }
            // Start and end padding keep their current values; only the vertical padding changes.
            setPaddingRelative(paddingStart, buttonPadding, paddingEnd, buttonPadding)
        }
    }

    override fun bindData() {
        // A null text gives null through let, which leaves the text view empty.
        textView.text = oneControl.text?.let { viewModel.resolveBindings(it) }
    }
}
