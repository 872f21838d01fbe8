/*
 * Full-screen image viewer with an immersive, bars-hidden window. A small image read from a local
 * file path in the intent is shown at once as a placeholder, with zoom off. The full image is then
 * fetched by URL through PicassoManager; its callback hides the buffering indicator, downsizes the
 * bitmap to at most 1.5 times the screen size, replaces the placeholder and turns zoom on. The
 * system bars are hidden again on every onStart, and any queued hide runnable is dropped in
 * onPause.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import androidx.core.view.ViewCompat
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.image.loadBitmapFromFile
import kotlinx.android.synthetic.main.activity_image_zoom.*

class ImageZoomActivity : PrilavikActivity() {

    private val decorView by lazy { window.decorView }
    private val mainHandler by lazy { Handler() }
    private val hideUiRunnable = Runnable { observeViewModels() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_zoom)

        // The hex literal is a Long because it exceeds Int.MAX_VALUE, so toInt() is needed to pass
        // it as a color int.
        ViewCompat.setBackgroundTintList(close_button, ColorStateList.valueOf(0x99000000.toInt()))

        buffering.visibility = View.VISIBLE
        // The load label lets return@load leave only this lambda when the file cannot be decoded,
        // leaving the view empty until the full image arrives.
        intent.getStringExtra("com.prilavik.one.EXTRA_SMALL_IMAGE_PATH")?.let load@ { smallImagePath ->
            val smallImage = loadBitmapFromFile(smallImagePath) ?: return@load
            photo_view.setImageBitmap(smallImage)
        }
        // Zoom stays off while only the low-resolution placeholder is shown.
        photo_view.setZoomable(false)

        val imageUrl = intent.getStringExtra("com.prilavik.one.EXTRA_IMAGE_URL")
        PicassoManager.loadImageWithCallback({ bitmap: Bitmap? ->
            buffering.visibility = View.GONE
            // A null bitmap (failed load) only hides the indicator; the placeholder stays and zoom
            // remains off.
            bitmap?.let { image ->
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val scaledImage = scaleBitmap(
                    image,
                    (displayMetrics.widthPixels * 1.5).toInt(),
                    (displayMetrics.heightPixels * 1.5).toInt()
                )
                photo_view.setImageBitmap(scaledImage)
                photo_view.setZoomable(true)
            }
        }, imageUrl)

        close_button.setOnClickListener { closeScreen() }
    }

    override fun onStart() {
        super.onStart()
        // Applied on each start because the system can bring the bars back while the screen is
        // away.
        observeViewModels()
    }

    override fun onPause() {
        super.onPause()
        // Removes any pending posting of hideUiRunnable so it cannot run after the activity is
        // paused.
        mainHandler.removeCallbacks(hideUiRunnable)
    }

    /**
     * Hides the system bars in immersive sticky mode.
     */
    @SuppressLint("InlinedApi")
    private fun observeViewModels() {
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Scales the given [image] keeping proportions
     * based on the limits specified by [maxWidth] and [maxHeight].
     *
     * Returns the same [image] if no resize is necessary.
     */
    private fun scaleBitmap(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val originalWidth = image.width
        val originalHeight = image.height
        // Both sides must be strictly below the limits; an image that meets or exceeds either
        // limit goes through scaling.
        if (originalWidth < maxWidth && originalHeight < maxHeight) {
            return image
        }

        val aspectRatio = (originalWidth.toFloat() / originalHeight.toFloat())
        val width: Int
        val height: Int

        // The longer side is pinned to its limit. With limits 1620x2880: a 4000x3000 image (ratio
        // 1.33) becomes 1620x1215; a 2000x4000 image (ratio 0.5) becomes 1440x2880.
        if (aspectRatio > 1) {
            width = maxWidth
            height = (width / aspectRatio).toInt()
        } else {
            height = maxHeight
            width = (height * aspectRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

}
