/*
 * Builds a card's action bar from its list of actions. The first visible action fills the left
 * button, the second fills the right button, and any further actions go into a single-choice
 * dialog opened from the middle button. Every time the view is attached, the actions are filtered
 * through SystemUtils.shouldShowControl, and the bar hides itself if none are left. A button's
 * label is the action text resolved against the card definition's view model, or else a
 * NamedAction's name, or else an empty string. Each click launches executeAction on the main
 * dispatcher in GlobalScope.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.NamedAction
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.Card
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.SystemUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The card action bar under the name the bound-view refill uses.
 */
typealias ActionButtonsView = CardActionsWrapper

/**
 * The card's definition must be an AppDefinition, because several places cast it with as, which
 * throws ClassCastException on any other type.
 */
class CardActionsWrapper(context: Context,
                         private val card: Card,
                         private val actions: List<ActionControl<*>>,
                         private val actionsContext: ActionExecutor): LinearLayout(context) {
    /**
     * These lookups are lazy, so they first run from updateButtons, after init has inflated
     * R.layout.action_buttons into this view.
     */
    private val leftButton by lazy { findViewById<RelativeLayout>(R.id.left_action_button) }
    private val rightButton by lazy { findViewById<RelativeLayout>(R.id.right_action_button) }
    /**
     * The click listener is attached once, the first time updateVisibility reads this property.
     * The dialog reads dialogAdapter only when clicked, so it shows the overflow list from the
     * latest update.
     */
    private val middleButton by lazy {
        val button = findViewById<View>(R.id.middle_action_button)
        button.setOnClickListener {
            AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_more_card)
                    .setSingleChoiceItems(dialogAdapter, -1) { dialog, position ->
                        val action = dialogAdapter.getItem(position) as ActionControl<*>
                        // The dialog is dismissed right after the launch and does not wait for the
                        // action to finish.
                        GlobalScope.launch(Dispatchers.Main) { actionsContext.executeAction(action) }
                        dialog.dismiss()
                    }
                    .create().show()
        }

        return@lazy button
    }

    private val dialogAdapter by lazy { OverflowActionsAdapter(context, card.definition as AppDefinition) }

    init {
        View.inflate(context, R.layout.action_buttons, this)
    }

    /**
     * Buttons are rebuilt on every attach, so filtering picks up any change in visibility rules
     * since the last attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        updateButtons()
    }

    fun updateButtons() {
        val filteredActions = filterActions(actions)
        val filteredSize = filteredActions.size
        // With no visible actions, the whole bar collapses and nothing else is bound.
        if (filteredSize == 0) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }

        // For example, 1 action hides both right and middle, 2 actions show right but hide middle,
        // and 3 or more show all three, with index 2 onward going to the overflow dialog.
        updateVisibility(filteredSize)

        updateActionButton(filteredActions[0], leftButton)
        if (filteredActions.size > 1) {
            updateActionButton(filteredActions[1], rightButton)
            if (filteredActions.size > 2) {
                // With two or fewer actions the adapter is not cleared, but the middle button is
                // hidden, so old entries cannot be reached.
                dialogAdapter.replaceActions(filteredActions.subList(2, filteredActions.size))
            }
        }
    }

    private fun updateVisibility(size: Int) {
        middleButton.visibility = if (size > 2) View.VISIBLE else View.GONE
        rightButton.visibility = if (size == 1) View.GONE else View.VISIBLE
    }

    private fun filterActions(actions: List<ActionControl<*>>): List<ActionControl<*>> {
        val definition = card.definition
        return actions.filter { SystemUtils.shouldShowControl(it, definition as AppDefinition, null) }
    }

    private fun updateActionButton(actionButton: ActionControl<*>, buttonLayout: RelativeLayout) {
        // The layout's child order is assumed here: child 0 is the icon TextView and child 1 is
        // the label TextView.
        val button = buttonLayout as ViewGroup
        updateButtonIcon(button, actionButton)

        val actionText = actionButton.text
        val buttonText = actionText?.let { card.definition.viewModel.resolveBindings(it) }
                ?: (actionButton as? NamedAction)?.actionName
                ?: ""

        val textView = button[1] as TextView
        textView.text = buttonText

        buttonLayout.setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) { actionsContext.executeAction(actionButton) }
        }
        // In the offline case, when foreground is not allowed and offline is enabled, the button
        // follows the definition's offlineModeSupported flag. Otherwise it is always enabled.
        buttonLayout.isEnabled = if (!PrilavikOne.isForegroundAllowed &&
            TenantSettings.offlineEnabled.value == true) {
            // Only enabled when the card's definition supports offline mode
            card.definition.offlineModeSupported
        } else {
            true
        }

        // Any other alignment leaves the gravity and text alignment from the layout unchanged.
        when (actionButton.alignment) {
            ComponentElement.Alignment.Left -> {
                buttonLayout.gravity = Gravity.START
                textView.textAlignment = TEXT_ALIGNMENT_TEXT_START
            }
            ComponentElement.Alignment.Right -> {
                buttonLayout.gravity = Gravity.END
                textView.textAlignment = TEXT_ALIGNMENT_TEXT_END
            }
            ComponentElement.Alignment.Center -> {
                buttonLayout.gravity = Gravity.CENTER
                textView.textAlignment = TEXT_ALIGNMENT_CENTER
            }
            else -> {}
        }
    }

    private fun updateButtonIcon(button: ViewGroup, actionButton: ActionControl<*>) {
        val textIcon = button.getChildAt(0) as TextView
        val icon = actionButton.image
        // A missing or invalid icon leaves the icon view's visibility as it was in the layout.
        if (icon != null && icon.valid) {
            textIcon.visibility = View.VISIBLE
            val drawable = ImageUtils.getImageDrawable(icon)
            // A drawable that can be resolved locally is used at once. Otherwise the URL is loaded
            // through Picasso, and the icon is set when the callback delivers the bitmap.
            if (drawable != null) {
                ImageUtils.setIconWithBounds(drawable, textIcon)
            } else {
                // If the URL cannot be resolved, the method returns, leaving the icon view visible
                // with no image set by this method.
                val url = icon.resolveUrl(card.definition.viewModel) ?: return
                PicassoManager.loadImageWithCallback(
                    { bitmap ->
                        ImageUtils.setIconWithBounds(
                            BitmapDrawable(context.resources, bitmap),
                            textIcon
                        )
                    },
                    url,
                    false,
                    ImageUtils.Size(
                        ImageUtils.defaultActionIconSize,
                        ImageUtils.defaultActionIconSize
                    )
                )
            }
        }
    }

    /**
     * The adapter is passed resource 0 because getView inflates R.layout.action_list_item itself.
     */
    private class OverflowActionsAdapter(context: Context, cloudApplication: AppDefinition):
            ArrayAdapter<ActionControl<*>>(context, 0) {
        private val inflater = LayoutInflater.from(context)
        private val translator = cloudApplication.viewModel

        /**
         * The list is cleared before adding, so repeated updates replace the overflow entries
         * rather than add to them.
         */
        fun replaceActions(actions: List<ActionControl<*>>) {
            clear()
            addAll(actions)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so every field set below must be reset for each position.
            val view = convertView ?: inflater.inflate(R.layout.action_list_item, parent, false)

            val dialogText = view.findViewById<TextView>(R.id.action_item)
            val dialogImage = view.findViewById<ImageView>(R.id.action_item_image)
            getItem(position)?.let {
                val actionText = it.text
                val translatedText: String = actionText?.let { text -> translator.resolveBindings(text) }
                        ?: (it as? NamedAction)?.actionName
                        ?: ""
                dialogText.text = translatedText

                // setImageControl reports whether an image was applied, and the image view is
                // hidden when it returns false.
                dialogImage.visibility = if (!ImageUtils.setImageControl(it.image, dialogImage, translator)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }


            return view
        }
    }
}
