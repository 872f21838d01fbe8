/*
 * Renders an action or photo-select control as a tappable button. render inflates the layout for
 * that kind, sets up the icon, background, click handling and alignment, and must run before
 * bindData, because the lateinit views are assigned there. bindData fills in the resolved text and
 * enables or disables the button. On the photo path, a click asks the host for an image. The
 * delivered bitmap is stored in the view model as base64 JPEG and shown as a scaled preview. On
 * the action path, a click runs the action through the ActionExecutor.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewDebug
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.control.ActionControl
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.control.PhotoSelectControl
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.utils.AppLog
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * Used to render an Action or PhotoSelect control as a button
 */
@SuppressLint("ViewConstructor")
open class AppButtonField(
	context: Context,
	cloudApplication: AppDefinition,
	oneControl: ComponentElement<*>,
	viewModel: ViewModel?,
	private val container: FullScreenWebHost?,
	private val actionsContext: ActionExecutor
) : OneControlView<ComponentElement<*>>(context, cloudApplication, oneControl, viewModel), ButtonAreaProvider {

	/**
	 * Assigned in render and exposed through ButtonAreaProvider, so enclosing views can restyle it
	 * or forward clicks to it.
	 */
	override lateinit var buttonArea: RelativeLayout

	private lateinit var buttonText: TextView
	/**
	 * Only assigned on the photo-select path; action buttons never initialize it.
	 */
	private lateinit var imagePreview: ViewGroup
	private lateinit var actionIcon: TextView

	/**
	 * Safe casts pick the mode: render treats a non-null photoSelectControl as photo-select, and
	 * otherwise needs this one.
	 */
	private val actionControl: ActionControl<*>? = oneControl as? ActionControl<*>
	private val photoSelectControl: PhotoSelectControl? = oneControl as? PhotoSelectControl

	/**
	 * Exposed to view-hierarchy debugging, falling back to an empty string when the text view
	 * holds none.
	 */
	@get:ViewDebug.CapturedViewProperty
	val text: CharSequence
		get() = buttonText.text ?: ""

	override fun render() {
		val isPhotoSelect = (photoSelectControl != null)

		// Children are inflated into this view, so every findViewById below depends on this call
		// happening first.
		inflate(context,
			if (isPhotoSelect)
				R.layout.app_photo_button_field
			else
				R.layout.app_button_field,
			this)

		if (isPhotoSelect) {
			// Display this vertically
			orientation = LinearLayout.VERTICAL
		}

		buttonText = findViewById(R.id.app_button_text)
		actionIcon = findViewById(R.id.app_button_icon)


		if (isPhotoSelect) {
			if (container == null) {
				AppLog.error("Need to supply an AppFieldContainer when initializing AppButtonField as a PictureChooser.")
			} else {
				// Set ImageReadyListener:
				container.setPictureCallback(this) { bitmap ->
					if (bitmap == null) {
						// No image was delivered: hide the preview
						imagePreview.visibility = View.GONE
						// Also hides the spinner that the click handler shows, so a cancelled or
						// failed pick does not leave it running.
						val previewProgress = findViewById<ProgressBar>(R.id.preview_progress)
						previewProgress.visibility = View.GONE

					} else {
						// A delivered picture is encoded, stored and previewed in one step.
						setImageBitmap(bitmap)
					}
				}
			}
			// When the drawable cannot be loaded, the error is logged and the icon view is still
			// made visible, just without a drawable.
			val cameraBitmap = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_camera)
			if (cameraBitmap == null) {
				AppLog.error("Error loading camera icon.")
			} else {
				ImageUtils.setIconWithBounds(cameraBitmap, actionIcon)
			}
			// Always show the camera icon
			actionIcon.visibility = View.VISIBLE

			// The picture and click callbacks read this field, so it is set during render before
			// any of them can run.
			imagePreview = findViewById(R.id.image_preview)
		} else {
			if (actionControl == null) {
				AppLog.error("Somehow OneControl is neither Action nor PhotoSelect.")
				// Returns before the button area, click listener and alignment are set up.
				return
			}
			// An icon is shown only for a valid image. A locally available drawable is tried
			// first; otherwise the URL is resolved against the view model and loaded at a square
			// default icon size.
			actionControl.image?.let { imageControl ->
				if (imageControl.valid) {
					actionIcon.visibility = View.VISIBLE
					ImageUtils.getImageDrawable(imageControl)?.also { drawable ->
						ImageUtils.setIconWithBounds(drawable, actionIcon)

						// Otherwise load the icon from its URL
					} ?: imageControl.resolveUrl(viewModel)?.let { imageUrl ->
						PicassoManager.loadImageWithCallback({ bitmap ->
								ImageUtils.setIconWithBounds(BitmapDrawable(resources, bitmap), actionIcon)
						}, imageUrl, false, ImageUtils.Size(ImageUtils.defaultActionIconSize, ImageUtils.defaultActionIconSize))
					}

				}
			}

		}


		buttonArea = findViewById(R.id.app_button)
		val actionCtr = this.actionControl
		val photoCtr = this.photoSelectControl
		when {
			// Only the Transparent preset changes the background; any other style keeps the
			// layout's own.
			actionCtr != null && actionCtr.presetStyle == ActionControl.Detail.Transparent -> buttonArea.setBackgroundResource(
				R.drawable.button_rounded_transparent_background
			)
			photoCtr != null && photoCtr.presetStyle == ActionControl.Detail.Transparent -> buttonArea.setBackgroundResource(
				R.drawable.button_rounded_transparent_background
			)
		}

		if (isPhotoSelect) {
			buttonArea.setOnClickListener {
				// When clicking on the photoselect button request the image
				val activity = context as Activity
				// The trailing lambda clears the preview and shows a spinner; the picture callback
				// later replaces or hides them.
				container?.requestImage(activity,this.text.toString()) {
					// Hide existing previews, display the loading animation.
					imagePreview.visibility = View.VISIBLE
					val preview = findViewById<ImageView>(R.id.preview)
					preview.setImageBitmap(null)
					val previewProgress = findViewById<ProgressBar>(R.id.preview_progress)
					previewProgress.visibility = View.VISIBLE
				}
			}
		} else if (actionControl != null) {
			buttonArea.setOnClickListener {
				// Clicks are ignored unless the control is in the card definition, which bindData
				// also uses for the enabled state.
				if (isInCardDefinition()) {
					// The action runs in a launched coroutine, so the click handler returns
					// without waiting for it.
					launch {
						actionsContext.executeAction(this@AppButtonField.actionControl, this@AppButtonField.viewModel)
					}
				}
			}
		}

		// apply metadata styling if present
		val alignment = actionControl?.alignment ?: photoSelectControl?.alignment

		// Without alignment metadata, the layout's default gravity is kept.
		if (alignment != null) {
			applyAlignment(alignment)
		}
	}

	/**
	 * Sets both the container gravity and the text alignment, so icon and text move together.
	 */
	private fun applyAlignment(alignment: ComponentElement.Alignment) {

		when (alignment) {
			ComponentElement.Alignment.Left -> {
				buttonArea.gravity = Gravity.START
				buttonText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
			}
			ComponentElement.Alignment.Right -> {
				buttonArea.gravity = Gravity.END
				buttonText.textAlignment = TEXT_ALIGNMENT_TEXT_END
			}
			ComponentElement.Alignment.Center -> {
				buttonArea.gravity = Gravity.CENTER
				buttonText.textAlignment = TEXT_ALIGNMENT_CENTER
			}
		}
	}

	private fun setImageBitmap(bitmap: Bitmap) {
		// A photo has been taken
		// Convert to base64
		val baos = ByteArrayOutputStream()
		// The same JPEG bytes are stored and decoded for the preview, so the preview shows exactly
		// what is saved.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
		// This is the stored value
		val imageData = baos.toByteArray()
		// Base64.DEFAULT wraps the output with line breaks.
		val base64 = Base64.encodeToString(imageData, Base64.DEFAULT)

		// This image will be used for preview only
		val bitmapImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

		// Keeps the aspect ratio at 600 pixels wide; for example, 4000×3000 gives 600*3000/4000 =
		// 450. Multiplying before dividing avoids integer truncation of the ratio.
		val nh = (600 * bitmapImage.height / bitmapImage.width)
		val bitmapImageScaled = Bitmap.createScaledBitmap(bitmapImage, 600, nh, false)


		// Relies on the preview ImageView being the first child of the preview container.
		val preview = imagePreview.getChildAt(0) as ImageView

		val previewProgress = findViewById<ProgressBar>(R.id.preview_progress)
		previewProgress.visibility = View.GONE

		preview.setImageBitmap(bitmapImageScaled)
		// Rotation only affects the display; the stored base64 value is unchanged.
		preview.setOnClickListener(PreviewRotateListener())

		// Set the image value
		viewModel.setValue(photoSelectControl?.valueBinding, base64)
	}

	/**
	 * Must run after render, since it uses the views assigned there.
	 */
	override fun bindData() {
		buttonText.text = getButtonText()
		buttonText.isEnabled = isInCardDefinition()
		buttonArea.isEnabled = isInCardDefinition()
	}

	/**
	 * Getter method for both PhotoSelect and Action Controls.
	 * @return the button text with all bindings replaced
	 */
	open fun getButtonText(): String {
		// Photo-select text takes precedence; otherwise the action text is used, with bindings
		// resolved against the view model.
		val text = viewModel.resolveBindings(if (photoSelectControl != null) photoSelectControl.text else actionControl?.text)
		val marginLayoutParams = actionIcon.layoutParams as ViewGroup.MarginLayoutParams
		// Icon-only buttons get no gap between icon and text.
		val margin = if (text.isNullOrEmpty()) 0 else com.prilavik.one.config.AppConfig.iconTextSpacing
		// Layout params are reassigned only on change, avoiding a relayout on every bind.
		if (margin != marginLayoutParams.rightMargin) {
			marginLayoutParams.rightMargin = margin
			actionIcon.layoutParams = marginLayoutParams
		}
		return text
	}

	// Rotates the preview by 90 degrees on each click
	private class PreviewRotateListener : View.OnClickListener {
		override fun onClick(v: View) {
			val preview = v as ImageView
			// Truncates to an integer, so any angle other than 0, 90 or 180, such as 270, wraps
			// back to 0.
			val rotation = preview.rotation.toInt()
			val nextRotation = when (rotation) {
				0 -> 90
				90 -> 180
				180 -> 270
				else -> 0
			}
			preview.rotation = nextRotation.toFloat()
		}
	}
}
