/*
 * Shows an image control. render sizes and aligns the image view and a placeholder from the
 * control's full-width flag, alignment, preset and estimated size. bindData then shows the
 * built-in icon, or loads the resolved URL and hides the placeholder once the load ends either
 * way. When the control's tappable value resolves to true, a tap opens ImageZoomActivity with a
 * shared-element transition through the one ZoomClickListener kept per view. render must run
 * before bindData, which uses the views that render looks up.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.squareup.picasso.Callback
import com.prilavik.one.R
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.control.ImageControl
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.image.saveBitmapToTempFile
import com.prilavik.one.utils.AppLog

class ImageControlView(
    context: Context,
    cloudApplication: AppDefinition,
    imageControl: ImageControl,
    viewModel: ViewModel?
) : OneControlView<ImageControl>(context, cloudApplication, imageControl, viewModel) {

    /**
     * Both are assigned in render, and placeholder only when the control has no image type.
     */
    private lateinit var imageView: ImageView
    private lateinit var placeholder: PlaceholderView

    /**
     * One listener per view, created on first use; each bind only swaps its URL.
     */
    private val clickListener: ZoomClickListener by lazy { ZoomClickListener() }

    init {
        // The flag is set once at construction and is never cleared here.
        if (imageControl.isFullWidth()) {
            setFullWidthLayoutFlag(true)
        }
    }

    override fun render() {
        LinearLayout.inflate(context, R.layout.app_image_field, this)

        imageView = findViewById(R.id.appimagefieldimage)
        val imageParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        if (oneControl.isFullWidth()) {
            // Center image if full width
            imageParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            imageParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            // Set image to match parent if full width
            imageParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        } else {
            // Set image size to wrap content if not full width
            imageParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
            // Only this branch sets the height; full-width images keep the layout file's height.
            imageParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT

            // Only Center and Right add constraints; any other alignment keeps the layout file's
            // constraints.
            when (oneControl.alignment) {
                ImageControl.ImageAlignment.Center -> {
                    imageParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    imageParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                }
                ImageControl.ImageAlignment.Right -> {
                    imageParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                }
                else -> {}
            }
        }

        // Presets run after the width branch, so Icon and ProfilePicture sizes override full
        // width.
        when (oneControl.preset) {
            // Preset sizes are fixed pixel values, 24 dp for Icon and 80 dp for ProfilePicture, so
            // no estimated-size ratio is set for them.
            ImageControl.ImagePreset.Icon -> {
                imageParams.width = ImageUtils.defaultIconSize
                imageParams.height = ImageUtils.defaultIconSize
            }
            ImageControl.ImagePreset.ProfilePicture -> {
                imageParams.width = ImageUtils.presetProfileSize
                imageParams.height = ImageUtils.presetProfileSize
            }
            else -> {
                // Use image aspect ratio if dimensions is available
                if (oneControl.estimatedWidth > 0 &&
                    oneControl.estimatedHeight > 0
                ) {
                    // An 800 by 600 estimate gives "800:600"; the ratio is skipped unless both are
                    // positive.
                    imageParams.dimensionRatio =
                        "${oneControl.estimatedWidth}:${oneControl.estimatedHeight}"
                }
            }
        }
        // Assigning the params back is what makes the changed sizes and constraints take effect.
        imageView.layoutParams = imageParams

        // placeholder is initialised only on this branch, and bindData touches it only on the same
        // branch.
        if (oneControl.hasImageType()) {
            // Built-in icons need no placeholder, so the view is only hidden and the placeholder
            // field stays unassigned.
            findViewById<View>(R.id.placeholder).isVisible = false
        } else {
            placeholder = findViewById(R.id.placeholder)
            val placeholderParams = placeholder.layoutParams as ConstraintLayout.LayoutParams

            placeholderParams.apply {
                this.startToStart = imageParams.startToStart
                this.endToEnd = imageParams.endToEnd
                // When the image wraps content, the placeholder fills the parent width rather than
                // wrapping its own content.
                width =
                    if (imageParams.width != ConstraintLayout.LayoutParams.WRAP_CONTENT) imageParams.width else ConstraintLayout.LayoutParams.MATCH_PARENT
                // Fixed sizes such as the preset sizes are copied; MATCH_PARENT and WRAP_CONTENT
                // are negative, so they become MATCH_CONSTRAINT and the ratio sets the height.
                height =
                    if (imageParams.height >= 0) imageParams.height else ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                // The image's ratio, such as "800:600", is reused so the placeholder's height
                // follows its width: a 400-pixel-wide placeholder at 4:3 is 300 pixels high.
                dimensionRatio = imageParams.dimensionRatio ?: run {
                    // Without a dimension ratio, center the placeholder and fall back to 4:3.
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    "4:3"
                }
            }

            placeholder.layoutParams = placeholderParams
        }
    }

    /**
     * Image-type controls only show their icon; they never load a URL or get a click listener.
     */
    override fun bindData() {
        if (!oneControl.hasImageType()) {
            // Resolved again on every bind, since the URL can depend on the view model's current
            // values.
            val url = oneControl.resolveUrl(viewModel)

            // Here the shared listener only receives the new URL; it is attached later, in
            // onSuccess.
            if (activate()) {
                clickListener.setImageUrl(url)
            } else if (hasOnClickListeners()) {
                setOnClickListener(null)
            }

            if (!url.isNullOrBlank()) {
                // Shown again because an earlier bind with a blank URL may have hidden this view.
                isVisible = true
                // The third argument is true only for the ProfilePicture preset.
                PicassoManager.loadIntoView(
                    imageView,
                    url,
                    oneControl.preset == ImageControl.ImagePreset.ProfilePicture,
                    loadCallback = object : Callback {
                        override fun onSuccess() {
                            // Get rid of placeholder
                            placeholder.isGone = true
                            // The listener is attached only after a load succeeds, because onClick
                            // casts the drawable to BitmapDrawable.
                            if (activate()) {
                                setOnClickListener(clickListener)
                            }
                        }

                        // A failed load never attaches the click listener.
                        override fun onError(e: Exception) {
                            AppLog.warn("Could not load image for $url.", e)
                            // The placeholder is hidden on failure too, leaving the empty image
                            // view.
                            placeholder.isGone = true
                        }
                    }
                )
            } else {
                // A blank URL hides the whole control, not only the image.
                isGone = true
                AppLog.info("Control did not contain an image URL.")
            }
        } else {
            // A type with no built-in icon gives null, which clears the image view.
            val drawable = ImageUtils.getImageDrawable(oneControl)
            imageView.setImageDrawable(drawable)
        }
    }

    /**
     * A null tappable gives false; with no field of that name the text is parsed, so "TRUE" gives
     * true; a field with a null value gives true only if the text starts with "{!"; a Boolean is
     * used as is, a String is parsed, any other type gives false.
     */
    private fun activate(): Boolean {
        // The values are read on every call, so the answer can differ between bindData and the
        // load callback.
        val value = oneControl.tappable ?: return false

        val field = viewModel.getField(value) ?: return value.lowercase().toBoolean()

        // The elvis return inside the when subject leaves activate at once. Because toBoolean
        // ignores case, a String field holding "True" also counts.
        return when (val obj = field.value ?: return value.startsWith("{!")) {
            is Boolean -> obj
            is String -> obj.toBoolean()
            else -> null
        } == true
    }

    private inner class ZoomClickListener : OnClickListener {
        private var imageUrl: String? = null

        fun setImageUrl(url: String?) {
            imageUrl = url
        }

        /**
         * Needs an Activity context for the scene transition; the current bitmap is saved to a
         * temp file and sent with the full URL.
         */
        override fun onClick(view: View) {
            // The URL is null if setImageUrl was never given one.
            val intent = Intent(context, ImageZoomActivity::class.java).apply {
                putExtra("com.prilavik.one.EXTRA_IMAGE_URL", imageUrl)
                (imageView.drawable as? BitmapDrawable)?.bitmap?.let {
                    putExtra(
                        "com.prilavik.one.EXTRA_SMALL_IMAGE_PATH",
                        saveBitmapToTempFile(it, context)
                    )
                }
            }

            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                context as Activity, imageView, "image"
            )

            context.startActivity(intent, options.toBundle())
        }
    }
}
