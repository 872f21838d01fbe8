/*
 * Shows a label control as a text view whose layout depends on the app's engine version. Below
 * version 6 a separate small label is shown above the text; from version 6 on, the text is
 * top-aligned instead. render builds the views and applies the style, and bindData then resolves
 * bindings into text and label and decides whether the whole view is visible. render must run
 * before bindData, because bindData reads the late-initialised textView.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import androidx.core.view.isVisible
import com.prilavik.one.R
import com.prilavik.one.control.LabelControl
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.link.LinkTouchMovementMethod
import com.prilavik.one.link.TextFormatter
import kotlinx.coroutines.launch

class LabelControlView(
    context: Context,
    app: AppDefinition,
    model: LabelControl,
    viewModel: ViewModel?
) : OneControlView<LabelControl>(context, app, model, viewModel) {

    private lateinit var textView: TextView
    /**
     * Only assigned when the engine version is below 6; it stays null otherwise, so the safe call
     * in bindData skips it.
     */
    private var smallLabel: TextView? = null

    override fun render() {
        inflate(context, R.layout.app_label_field, this)

        textView = findViewById(R.id.label_text)
        textView.setTag(R.id.field_parent_tag, this)

        if (cloudApplication.engineVersion < 6) {
            smallLabel = findViewById<TextView>(R.id.label_label).apply {
                isVisible = true
            }
        } else {
            // Align text to the top if engine version is 6 and higher
            textView.gravity = oneControl.alignment.toGravity() or Gravity.TOP
        }

        oneControl.style.applyStyle(textView)
    }

    override fun bindData() {
        val text = viewModel.resolveBindings(oneControl.text)
        var label: String? = null
        // label stays null from engine version 6 on, so for those versions an empty text always
        // hides the view.
        if (cloudApplication.engineVersion < 6) {
            label = viewModel.resolveBindings(oneControl.label)
            smallLabel?.text = label
        }

        if (!text.isNullOrEmpty()) {
            isVisible = true
            if (oneControl.isBBCode()) {
                // BBCode formatting runs in a coroutine and sets the text only when it finishes,
                // while the movement method is set at once so links in the result can be tapped.
                launch {
                    textView.text =
                        TextFormatter(context, textView, viewModel).format(text)
                }

                textView.movementMethod = LinkTouchMovementMethod.instance
            } else {
                textView.text = text
            }
        } else {
            isVisible = !label.isNullOrEmpty()
        }
    }
}
