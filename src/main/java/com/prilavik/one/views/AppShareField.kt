package com.prilavik.one.views

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.PlainControl
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import kotlinx.coroutines.launch

/**
 * View that renders a <Share /> control.
 */
class AppShareField(
    context: Context,
    cloudApplication: AppDefinition,
    shareAction: PlainControl,
    viewModel: ViewModel?,
    private val actionsContext: ActionExecutor
) : OneControlView<PlainControl>(context, cloudApplication, shareAction, viewModel), FieldView {

    private var marginRight: Int = 0
    private var marginLeft: Int = 0
    private lateinit var textView: TextView

    private lateinit var button: ImageButton

    private var alpha = 1f

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (isRendered) {
            button.isPressed = pressed
        }
    }

    override fun onDensityChanged(density: Float) {
        super.onDensityChanged(density)
        if (isRendered) {
            // Layouts switch only when density crosses between 1 and a reduced value; changes
            // within the reduced range leave the current button.
            if (density != alpha && (density == 1f || alpha == 1f)) {
                if (density < 1) {
                    activate()
                } else {
                    showRightLayout()
                }
            }
        }
        // The density is stored even before rendering, so render can apply the reduced layout
        // afterwards.
        alpha = density
    }

    override fun render() {
        View.inflate(context, R.layout.app_share_field, this)
        textView = findViewById<View>(R.id.share_text) as TextView
        // Both buttons get the icon and click action; the below button starts as the hidden
        // alternative.
        initializeShareButton(R.id.share_button_below)

        button = initializeShareButton(R.id.share_button_right)

        setOnClickListener {
            // A tap on the whole field is forwarded to whichever button is currently active.
            button.performClick()
        }

        // This catches a density change that arrived before render, when the button and views did
        // not yet exist.
        if (alpha < 1) {
            // the density has changed before the layout was rendered,
            // so apply the layout for the reduced density now
            activate()
        }
    }

    private fun activate() {
        button.visibility = View.GONE

        button = findViewById<View>(R.id.share_button_below) as ImageButton
        button.visibility = View.VISIBLE

        // remove margin left and right of the text (we do not have the button anymore on the right side)
        val shareTextContainer = findViewById<View>(R.id.share_text_container)
        val params = shareTextContainer.layoutParams as MarginLayoutParams

        // The original margins are saved so showRightLayout can restore them; this runs only on a
        // switch to reduced density, so the saved values are not overwritten with zeros.
        marginRight = params.rightMargin
        marginLeft = params.leftMargin

        params.rightMargin = 0
        params.leftMargin = 0
        shareTextContainer.layoutParams = params
    }

    /**
     * Switch the view to show the button to the right of the wrapped text (opposite of #activate).
     */
    private fun showRightLayout() {

        // The button field is reassigned so that setPressed and the field click always target the
        // visible button.
        button.visibility = View.GONE

        // add back margin left and right (we got the button back on the right side)
        button = findViewById<View>(R.id.share_button_right) as ImageButton
        button.visibility = View.VISIBLE

        val shareTextContainer = findViewById<View>(R.id.share_text_container)
        val params = shareTextContainer.layoutParams as MarginLayoutParams
        params.rightMargin = marginRight
        params.leftMargin = marginLeft
        shareTextContainer.layoutParams = params
    }

    override fun bindData() {
        // resolve label binding
        val text = viewModel.resolveBindings(oneControl.text)
        textView.text = text
    }

    private fun initializeShareButton(buttonId: Int): ImageButton {
        val shareButton = findViewById<ImageButton>(buttonId)
        DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_share2)?.let {
            it.setSize(ImageUtils.defaultActionIconSize, ImageUtils.defaultActionIconSize)
            shareButton.setImageDrawable(it)
        }

        shareButton.setOnClickListener {
            val action = oneControl
            // The control is captured when clicked and run asynchronously, so the click handler
            // does not block.
            launch { actionsContext.executeAction(action, viewModel) }
        }
        return shareButton
    }
}
