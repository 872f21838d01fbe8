/*
 * Converts sizes to pixels and builds, scales, rounds and rotates the bitmaps and drawables that
 * image controls, avatars and picked photos show. A control's built-in icon always wins over its
 * URL, and URLs go to PicassoManager, which hands the result either to an ImageView or to an
 * ImageCallback. Sizes come from the application's resources, which the resources getter reads
 * again on every call. Photos from a content URI are read twice, once for their bounds and once
 * sampled, and can then be turned upright from their EXIF orientation.
 */
package com.prilavik.one.image

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.control.ImageControl
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SystemUtils
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Image helpers: sizes in pixels, drawables for image controls, placeholders and bitmap fixes.
 */
object ImageUtils {
    data class Size(val width: Int, val height: Int)

    /**
     * Receives the drawable from loadControlDrawable. It gets null when the control has neither an
     * icon nor a URL, or when loading gives no bitmap.
     */
    interface ImageCallback {
        fun onDrawableReady(drawable: Drawable?)
    }

    /**
     * Read from the application instance on each use rather than from a passed context, so these
     * helpers need no activity.
     */
    private val resources
        get() = PrilavikOne.instance.resources

    /** Side of an icon shown by an image control with the Icon preset, and of tab icons. */
    val defaultIconSize: Int
        get() = dpToPx(24)

    /** Side of the icon beside an action's text. */
    val defaultActionIconSize: Int
        get() = dpToPx(20)

    /** Side of a profile picture. */
    val presetProfileSize: Int
        get() = dpToPx(80)

    /**
     * Rounds to the nearest pixel: at a density of 2.75, 24 dp gives 66 px and 20 dp gives 55 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun getDimenPixels(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

    /** A dimension resource holding a plain number, such as a line-spacing multiplier. */
    @JvmStatic
    fun getFloatResource(@DimenRes id: Int): Float = TypedValue().also { resources.getValue(id, it, true) }.float

    fun loadDrawable(context: Context?, @DrawableRes id: Int): Drawable? = context?.let { AppCompatResources.getDrawable(it, id) }

    /** The drawable drawn at the size of the screen. */
    fun createScreenSizedDrawable(activity: Activity, @DrawableRes id: Int): BitmapDrawable {
        val metrics = activity.resources.displayMetrics
        val drawable = AppCompatResources.getDrawable(activity, id)!!
        // The drawable is rasterised to exactly widthPixels by heightPixels, so it is stretched if
        // its own aspect ratio differs.
        return BitmapDrawable(activity.resources, drawable.toBitmap(metrics.widthPixels, metrics.heightPixels))
    }

    /** The largest size within maxSize on both sides that keeps the aspect ratio; never larger. */
    @JvmStatic
    fun computeScaledSize(width: Int, height: Int, maxSize: Int): Size {
        // Only shrinks. 4000 by 3000 with maxSize 1000 gives a scale of 0.25 and a size of 1000 by
        // 750, while 500 by 300 keeps scale 1 and stays 500 by 300.
        val scale = min(1f, maxSize.toFloat() / max(width, height))
        return Size((width * scale).roundToInt(), (height * scale).roundToInt())
    }

    /** The drawable with an intrinsic size of size on its longer side. */
    fun scaleDrawable(drawable: Drawable, size: Int): Drawable? {
        // Drawables without an intrinsic size report -1, and clamping to 1 keeps the division and
        // the bitmap size positive.
        val width = max(drawable.intrinsicWidth, 1)
        val height = max(drawable.intrinsicHeight, 1)
        // Unlike computeScaledSize this also enlarges: a 48 by 24 drawable becomes 24 by 12 with
        // size 24, and 96 by 48 with size 96.
        val scale = size.toFloat() / max(width, height)
        return BitmapDrawable(resources, drawable.toBitmap(max((width * scale).roundToInt(), 1), max((height * scale).roundToInt(), 1)))
    }

    /** Shows the drawable at the action icon size at the start of the text view. */
    fun setIconWithBounds(drawable: Drawable, textView: TextView) {
        // Compound drawables are drawn at their bounds, so the bounds are set before the drawable
        // is attached. The relative start slot puts the icon on the right in right-to-left
        // layouts.
        drawable.setBounds(0, 0, defaultActionIconSize, defaultActionIconSize)
        textView.setCompoundDrawablesRelative(drawable, null, null, null)
    }

    /** The built-in icon of the control's image type, or null when it has none. */
    @JvmStatic
    fun getImageDrawable(control: ImageControl?): Drawable? =
        if (control != null && control.hasImageType()) DefaultImageDrawable.fromIcon(control) else null

    /** The control's URL with its bindings resolved, through the image proxy if asked. */
    fun resolveChartUrl(input: String?, viewModel: ViewModel, isProxied: Boolean): String =
        input?.let { SystemUtils.proxyUrl(viewModel.resolveBindings(it), isProxied) } ?: ""

    /**
     * Shows the control's built-in icon or loads its URL into the view.
     * @return false when the control has no image to show.
     */
    fun setImageControl(control: ImageControl?, view: ImageView, viewModel: ViewModel): Boolean {
        val drawable = getImageDrawable(control)
        if (drawable != null) {
            view.setImageDrawable(drawable)
            return true
        }
        val url = control?.resolveUrl(viewModel)
        // A control with no icon and no usable URL leaves the view as it was.
        if (url.isNullOrBlank()) {
            return false
        }
        // The load is asynchronous, so true means a load was started, not that it succeeded.
        PicassoManager.loadIntoView(view, url)
        return true
    }

    /** Hands the control's built-in icon, or the image loaded from its URL, to the callback. */
    fun loadControlDrawable(control: ImageControl, viewModel: ViewModel, callback: ImageCallback) {
        val drawable = getImageDrawable(control)
        val url = control.resolveUrl(viewModel)
        // With an icon, or with no icon and a blank URL, the callback runs at once on this thread;
        // in the second case it gets null.
        if (drawable != null || url.isBlank()) {
            callback.onDrawableReady(drawable)
        } else {
            PicassoManager.loadImageWithCallback({ bitmap -> callback.onDrawableReady(bitmap?.let { BitmapDrawable(resources, it) }) }, url)
        }
    }

    /** A square of the tenant's primary colour with the text (initials) in white in its middle. */
    @JvmOverloads
    fun createPlaceholderBitmap(text: String, size: Size = Size(presetProfileSize, presetProfileSize)): Bitmap {
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(TenantSettings.primaryColor.value ?: Color.GRAY)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size.height * 0.4f
            textAlign = Paint.Align.CENTER
        }
        // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline
        // enough to centre the glyphs vertically. At 160 pixels high the text size is 64 pixels.
        canvas.drawText(text.uppercase(), size.width / 2f, size.height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }

    /** The bitmap scaled to size with its corners rounded by radius. */
    fun toRoundedBitmap(bitmap: Bitmap, radius: Int, size: Size): Bitmap {
        val output = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        // The source is stretched to size without keeping its aspect ratio. The output stays
        // transparent outside the rounded rectangle.
        val scaled = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(output).drawRoundRect(RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        return output
    }

    /** Shows the initials of the user's name, replaced by the picture at url once it has loaded. */
    fun loadUserAvatar(targetView: ImageView, userName: String?, url: String?) {
        // Splits on runs of whitespace, drops the empty piece that a leading space leaves, and
        // joins the first letters of the first two words. " blue sky tea" gives "bs", drawn as
        // "BS"; a null or blank name gives a plain square.
        val initials = userName.orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }
        val placeholder = BitmapDrawable(targetView.resources, createPlaceholderBitmap(initials))
        if (url.isNullOrBlank()) {
            targetView.setImageDrawable(placeholder)
        } else {
            PicassoManager.loadIntoView(targetView, url, true, placeholder)
        }
    }

    /** Decodes the picture at uri, halving its size while both sides stay at least maxSize. */
    fun getScaledPhotoFromUri(context: Context, uri: Uri, maxSize: Int): Bitmap? {
        return try {
            // This pass reads only the dimensions, and it consumes the stream, so the picture is
            // opened a second time for the real decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sampleSize = 1
            // Doubles while the shorter side, divided by the next sample size, still reaches
            // maxSize. For 4000 by 3000 with maxSize 1000, 3000/2 = 1500 passes and 3000/4 = 750
            // stops, so the sample size is 2 and the bitmap is 2000 by 1500.
            while (min(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // Gives null when the resolver returns no stream or the data cannot be decoded.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: IOException) {
            AppLog.error("Could not read picture $uri", e)
            null
        }
    }

    /** The bitmap turned upright by the orientation the picture at uri records. */
    fun correctImageRotation(context: Context, bitmap: Bitmap, uri: Uri): Bitmap? {
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: IOException) {
            AppLog.warn("Could not read the orientation of $uri", e)
            ExifInterface.ORIENTATION_NORMAL
        }
        // Only the three pure rotations turn the bitmap. A missing stream, a missing tag, an
        // unreadable file and any mirrored or transposed orientation all return it unchanged.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        // Turning by 90 or 270 degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
    }
}
