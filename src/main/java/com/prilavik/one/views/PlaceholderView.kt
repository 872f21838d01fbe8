package com.prilavik.one.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils
import kotlin.math.roundToInt

/**
 * View that displays a placeholder image.
 */
class PlaceholderView : View {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawPlaceholder(canvas)
    }

    /**
     * Draw placeholder, skipped below [minSizePx] pixels of available space and shrunk as the available space drops
     * below [totalSizePx] pixels, respecting aspect ratio of image drawable.
     */
    private fun drawPlaceholder(canvas: Canvas) {

        // Use image placeholder color
        canvas.drawColor(0xfff7f7f7.toInt())

        // Determine content size to render
        var contentSize = kotlin.math.min(width, height)
        // Clamp to totalSizePx: views larger than that draw the icon at its intrinsic size.
        if (contentSize > totalSizePx) {
            contentSize = totalSizePx
        }

        // Too little room for a readable icon; only the background colour is drawn.
        if (contentSize < minSizePx) {
            return
        }

        val drawable =
            VectorDrawableCompat.create(
                resources,
                R.drawable.image_placeholder,
                context.theme
            )
                ?: return


        // Shrinks the icon by one pixel for each pixel the view is under totalSizePx. With
        // minSizePx 50 and maxSizePx 30, total is 80; a 65 px view gives a delta of 15, so the
        // width is intrinsic minus 15 and the height shrinks by the same proportion.
        val sizeDelta = totalSizePx - contentSize
        val drawableWidth = drawable.intrinsicWidth - sizeDelta
        val drawableHeight =
            drawable.intrinsicHeight - (drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth * sizeDelta).roundToInt()

        // Draw drawable centered in the view, respecting aspect ratio
        val left = (width / 2f - drawableWidth / 2).roundToInt()
        // drawableWidth / 2 and drawableHeight / 2 are integer halves, so odd sizes sit half a
        // pixel off centre.
        val top = (height / 2f - drawableHeight / 2).roundToInt()
        drawable.setBounds(left, top, drawableWidth + left, drawableHeight + top)
        // SRC_ATOP paints every opaque pixel of the icon white over the grey background.
        drawable.setColorFilter(0xFFFFFFFF.toInt(), android.graphics.PorterDuff.Mode.SRC_ATOP)
        drawable.draw(canvas)
    }

    companion object {
        private var minSizeDp = 50
        private var maxSizeDp = 30
    }

    /**
     * Converted once per instance from the companion values; total is the size at which the icon
     * stops being shrunk.
     */
    private val maxSizePx = ImageUtils.dpToPx(maxSizeDp)
    private val minSizePx = ImageUtils.dpToPx(minSizeDp)
    private val totalSizePx = minSizePx + maxSizePx
}
