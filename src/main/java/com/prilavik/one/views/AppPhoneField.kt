/*
 * Renders a tappable phone-number row: render inflates the layout, caches its views, applies the
 * preset style and content alignment, and makes the button area run the control's action through
 * the executor. bindData then fills the optional label, the number and the subtext from resolved
 * bindings and sets the icon's right margin. bindData uses the lateinit views that render assigns,
 * so render has to run first.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ComponentElement.Alignment
import com.prilavik.one.data.control.PhoneControl
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor") //  We don't support inflation from xml
class AppPhoneField(context: Context, cloudApplication: AppDefinition, phoneAction : PhoneControl, viewModel: ViewModel?, private val actionsContext: ActionExecutor) : OneControlView<PhoneControl>(context, cloudApplication, phoneAction, viewModel), ButtonAreaProvider {

    private lateinit var actionIcon: TextView
    private var labelText: TextView? = null
    private lateinit var numberText: TextView
    private lateinit var subText: TextView
    override lateinit var buttonArea: RelativeLayout

    override fun render() {
        inflate(context, R.layout.app_phone_field, this)
        actionIcon = findViewById(R.id.phone_icon)
        DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_phone)?.let {
            ImageUtils.setIconWithBounds(it, actionIcon)
        }
        // The label view is looked up and shown only for engine versions below 4. Otherwise
        // labelText stays null, and the safe call in bindData skips the label.
        if (cloudApplication.engineVersion < 4) {
            labelText = findViewById<TextView>(R.id.phone_label).apply { visibility = View.VISIBLE }
        }
        numberText = findViewById(R.id.phone_number)
        subText = findViewById(R.id.phone_sub_text)
        buttonArea = findViewById(R.id.phone_button)
        // Only the Transparent preset swaps the background. Every other preset keeps the layout's
        // own background.
        if (oneControl.presetStyle == ActionControl.Detail.Transparent) {
            buttonArea.setBackgroundResource(R.drawable.button_rounded_transparent_background)
        }
        // Each tap launches a new coroutine that passes the control and the current view model to
        // the executor.
        buttonArea.setOnClickListener{
            launch { actionsContext.executeAction(oneControl, viewModel) }
        }
        // The button gravity and both text alignments are set together so they stay consistent.
        // For example, Right gives END gravity and TEXT_END alignment.
        when (oneControl.contentAlignment) {
            Alignment.Left -> {
                buttonArea.gravity = Gravity.START
                numberText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                subText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            Alignment.Right -> {
                buttonArea.gravity = Gravity.END
                numberText.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                subText.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            }
            Alignment.Center -> {
                buttonArea.gravity = Gravity.CENTER
                numberText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                subText.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }
    }

    override fun bindData() {
        labelText?.text = viewModel.resolveBindings(oneControl.label)

        val number = viewModel.resolveBindings(oneControl.phoneNumber)
        val subtext = viewModel.resolveBindings(oneControl.subText)

        // Drop the icon's right margin when there is neither a number nor a subtext
        val margin = when {
            // Either non-empty value is enough to keep the default margin. For example, an empty
            // number with the subtext "Home" still gets the margin.
            !number.isNullOrEmpty() -> AppConfig.defaultMargin()
            !subtext.isNullOrEmpty() -> AppConfig.defaultMargin()
            else -> 0
        }
        val layoutParams = actionIcon.layoutParams as ViewGroup.MarginLayoutParams
        // The params are reassigned only when the margin actually changes, so repeated binds with
        // the same content leave the icon's layout untouched.
        if (margin != layoutParams.rightMargin) {
            layoutParams.rightMargin = margin
            actionIcon.layoutParams = layoutParams
        }

        numberText.text = number
        subText.text = subtext
        // GONE removes the empty subtext from the layout entirely. The number view stays visible
        // even when its text is empty.
        subText.visibility = if (subtext.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

}
