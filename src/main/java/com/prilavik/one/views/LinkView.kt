/*
 * Renders a tappable link button whose icon reflects the linked document's file type and whose
 * label and alignment come from a LinkAction. render() inflates the layout, looks up the child
 * views, applies the preset style and alignment, and wires the click to the ActionExecutor.
 * bindData() then fills the label and icon from values resolved through the view model, so it
 * depends on render() having run first.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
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
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.LinkAction
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import kotlinx.coroutines.launch

/**
 * Represents an App Button Field
 *
 */
@SuppressLint("ViewConstructor")
class LinkView(
    context: Context,
    cloudApplication: AppDefinition,
    appField: LinkAction,
    viewModel: ViewModel?,
    actionsContext: ActionExecutor
) : OneControlView<LinkAction>(context, cloudApplication, appField, viewModel), ButtonAreaProvider {
    private val actionsContext: ActionExecutor = actionsContext
    /**
     * Exposed through ButtonAreaProvider; it is assigned in render(), so reading it earlier throws
     * an uninitialized-property error.
     */
    override lateinit var buttonArea: RelativeLayout
    private lateinit var linkIcon: TextView
    private lateinit var label: TextView

    /**
     * All lateinit views are assigned here, so this must run before bindData().
     */
    override fun render() {
        inflate(context, R.layout.app_button_field, this)

        linkIcon = findViewById(R.id.app_button_icon)
        linkIcon.visibility = View.VISIBLE

        label = findViewById<View>(R.id.app_button_text) as TextView
        buttonArea = findViewById(R.id.app_button)

        // Only the Transparent preset changes the background; any other preset keeps the layout's
        // default.
        if (oneControl.presetStyle == ActionControl.Detail.Transparent) {
            buttonArea.setBackgroundResource(R.drawable.button_rounded_transparent_background)
        }

        // The action runs inside a coroutine with the view model held at click time, so the click
        // handler itself returns immediately.
        buttonArea.setOnClickListener {
            launch {
                actionsContext.executeAction(oneControl, viewModel)
            }
        }

        // Alignment is applied twice: the container's gravity places the icon-and-label group, and
        // the label's text alignment places text within the label.
        when (oneControl.alignment) {
            ComponentElement.Alignment.Left -> {
                buttonArea.gravity = Gravity.START
                label.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            ComponentElement.Alignment.Right -> {
                buttonArea.gravity = Gravity.END
                label.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            }
            ComponentElement.Alignment.Center -> {
                buttonArea.gravity = Gravity.CENTER
                label.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }
    }

    override fun bindData() {

        val labeltext = viewModel.resolveBindings(oneControl.text)
        label.text = labeltext

        val imageUrl = oneControl.url

        // Pick the icon from the linked document's file extension
        var drawable: Drawable? = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_doclink)
        // The generic link icon stays when the URL is blank, resolves to null, or matches none of
        // the suffixes. The check is a case-sensitive suffix match, so "a.pdf" gets the PDF icon,
        // while "a.PDF" and "a.docx" keep the generic icon.
        if (!imageUrl.isNullOrBlank()) {
            val url = viewModel.resolveBindings(imageUrl)

            if (url != null) {
                if (url.endsWith(".pdf")) {
                    drawable = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_docpdf)
                } else if (url.endsWith(".doc")) {
                    drawable = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_docword)
                } else if (url.endsWith(".xls")) {
                    drawable = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_docexcel)
                } else if (url.endsWith(".ppt")) {
                    drawable = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_docpowerpoint)
                }
            }
        }
        drawable?.let { ImageUtils.setIconWithBounds(it, linkIcon) }

        // The icon has a right margin only when there is label text; e.g. an empty label gives 0,
        // so the icon is not pushed off centre. The params are reassigned only when the value
        // changes, which avoids an extra layout pass on rebinds.
        val params = linkIcon.layoutParams as ViewGroup.MarginLayoutParams
        val rightMargin = if (labeltext.isNullOrEmpty()) {
            0
        } else {
            AppConfig.defaultMargin()
        }
        if (rightMargin != params.rightMargin) {
            params.rightMargin = rightMargin
            linkIcon.layoutParams = params
        }
    }
}
