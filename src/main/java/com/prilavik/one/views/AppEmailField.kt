/*
 * Shows an email action as a tappable row with a mail icon, an address, an optional subtext and,
 * for engine versions below 4, a label. render runs once, from OneControlView.activate, when the
 * control should first be shown. It inflates the layout, looks up the views, styles the button
 * area and sends taps to the action executor. bindData then fills the texts from the view model
 * each time the control is rendered and visible, so the lateinit views are always set before it
 * reads them.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.EmailAction
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import kotlinx.coroutines.launch

/**
 * View for [EmailAction]
 */
@SuppressLint("ViewConstructor")
class AppEmailField(
    context: Context,
    cloudApplication: AppDefinition,
    emailAction: EmailAction,
    viewModel: ViewModel?,
    private val actionsContext: ActionExecutor
) : OneControlView<EmailAction>(context, cloudApplication, emailAction, viewModel), ButtonAreaProvider {

    /**
     * Stays null unless the engine version is below 4, so the safe call in bindData skips the
     * label for newer engines.
     */
    private var mailLabel: TextView? = null
    private lateinit var emailText: TextView
    private lateinit var subText: TextView
    private lateinit var actionIcon: TextView

    override lateinit var buttonArea: RelativeLayout

    override fun render() {
        inflate(context, R.layout.app_email_field, this)
        actionIcon = findViewById(R.id.mail_icon)
        // When fromResourceId yields null, the icon view is left without an image and the rest of
        // the row still renders.
        DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_mail)?.let { ImageUtils.setIconWithBounds(it, actionIcon) }

        // The label is only shown for engine versions below 4
        if (cloudApplication.engineVersion < 4) {
            mailLabel = findViewById<TextView>(R.id.mail_label).also {
                it.visibility = View.VISIBLE
            }
        }
        emailText = findViewById(R.id.email_address)
        subText = findViewById(R.id.mail_sub_text)
        buttonArea = findViewById(R.id.email_button)

        if (oneControl.presetStyle == ActionControl.Detail.Transparent) {
            buttonArea.setBackgroundResource(R.drawable.button_rounded_transparent_background)
        }
        buttonArea.setOnClickListener {
            // The action runs in this view's coroutine scope (job plus Dispatchers.Main), which is
            // cancelled when the hosting activity is destroyed.
            launch {
                actionsContext.executeAction(oneControl, viewModel)
            }
        }
        // Gravity of the button area and alignment of both texts are set together so the whole row
        // lines up the same way.
        when (oneControl.alignment) {
            ComponentElement.Alignment.Left -> {
                buttonArea.gravity = Gravity.START
                emailText.setTextAlignment(TEXT_ALIGNMENT_TEXT_START)
                subText.setTextAlignment(TEXT_ALIGNMENT_TEXT_START)
            }
            ComponentElement.Alignment.Right -> {
                buttonArea.gravity = Gravity.END
                emailText.setTextAlignment(TEXT_ALIGNMENT_TEXT_END)
                subText.setTextAlignment(TEXT_ALIGNMENT_TEXT_END)
            }
            ComponentElement.Alignment.Center -> {
                buttonArea.gravity = Gravity.CENTER
                emailText.setTextAlignment(TEXT_ALIGNMENT_CENTER)
                subText.setTextAlignment(TEXT_ALIGNMENT_CENTER)
            }
        }
    }

    override fun bindData() {
        mailLabel?.text = viewModel!!.resolveBindings(oneControl.label)

        val email = viewModel!!.resolveBindings(oneControl.email)
        val subtext = viewModel!!.resolveBindings(oneControl.text)

        // The icon only gets a right margin when there is text beside it
        val layoutParams = actionIcon.layoutParams as MarginLayoutParams
        val hasText = !email.isNullOrEmpty() || !subtext.isNullOrEmpty()
        val margin = if (hasText) AppConfig.defaultMargin() else 0
        if (margin != layoutParams.rightMargin) {
            layoutParams.rightMargin = margin
            actionIcon.layoutParams = layoutParams
        }

        // Set email text and subtext
        emailText.text = email
        subText.text = subtext
        // A null or empty subtext uses GONE rather than INVISIBLE, so the address keeps the row's
        // space to itself.
        subText.visibility = if (subtext.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
