/*
 * Shows a card's title as a primary headline pinned to the top start and hides the whole view when
 * the bound title is null or empty. render inflates the shared label layout and styles it once.
 * bindData resolves the title through the view model on each bind and switches visibility
 * accordingly.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.TitleCard

/**
 * View for [TitleCard]
 */
class CardTitleField(
    context: Context,
    cloudApplication: AppDefinition,
    cardTitleControl: TitleCard,
    viewModel: ViewModel?
) : OneControlView<TitleCard>(context, cloudApplication, cardTitleControl, viewModel) {

    private lateinit var textView: TextView

    override fun render() {
        inflate(context, R.layout.app_label_field, this)
        textView = findViewById(R.id.label_text)
        textView.gravity = Gravity.TOP or Gravity.START
        ComponentElement.TextStyle.PrimaryHeadline.applyStyle(textView)
    }

    override fun bindData() {
        oneControl.let { titleField ->
            val titleText = viewModel!!.resolveBindings(titleField.title)
            if (titleText == null || titleText.isEmpty()) {
                // The whole view collapses, not just the text, so the card keeps no blank headline
                // space.
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                textView.text = titleText
            }
        }
    }
}
