package com.prilavik.one.views

import android.graphics.Bitmap
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.forEach
import androidx.core.view.isGone
import androidx.core.view.iterator
import com.prilavik.one.image.request.CanRequestImages

/**
 * The host of a screen's controls, under the name the card screens use.
 */
typealias AppFieldContainer = FullScreenWebHost

interface FullScreenWebHost : CanRequestImages {

    /**
     * Registers a field for the host's lifecycle callbacks (activation, back navigation, saving).
     */
    fun addLifeCycleListener(field: FieldView)

    /**
     * Sizes a full screen [AppWebViewField] in [controlContainer] to the height that remains after the other views.
     * @param rootView Root view of the controls; its siblings count as used height too.
     * @param controlContainer This is the container in which the controls are added, possibly [rootView] itself.
     */
    fun handleFullScreenWebControl(
        rootView: ViewGroup,
        controlContainer: ViewGroup,
        // Additional height that is counted as used
        extraHeight: (() -> Int?)? = null
    ) {
        // Runs once, on the first global layout after registration, when measured heights are
        // known.
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so that the layout change below does not trigger this listener
                // again.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val availableHeight = getAvailableHeight()
                if (availableHeight <= 0) {
                    return
                }
                // Start with the [bottomMargin] of the root view, then add the siblings of the root view and [extraHeight], if applicable.
                var usedHeight = (rootView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                // Siblings of the root count only when the controls sit in a nested container;
                // otherwise the root is the container and is counted in the loop below.
                if (rootView != controlContainer) {
                    (rootView.parent as ViewGroup).forEach { otherControlContainer ->
                        if (otherControlContainer != rootView) {
                            otherControlContainer.let {
                                usedHeight += it.measuredHeight + (it.layoutParams as ViewGroup.MarginLayoutParams).let { lp -> lp.topMargin + lp.bottomMargin }
                            }
                        }
                    }
                }
                usedHeight += extraHeight?.invoke() ?: 0
                for (containedView in controlContainer) {
                    // A full screen web view takes the remaining height; views after it are not counted
                    if (containedView is AppWebViewField && containedView.oneControl.isFullScreen) {
                        val wvlp = containedView.layoutParams as ViewGroup.MarginLayoutParams
                        // Example: 1000 available, 600 used, margins 8 and 8 gives 384; a negative
                        // result is clamped to 0.
                        val expectedHeight = (availableHeight - usedHeight - wvlp.bottomMargin - wvlp.topMargin).coerceAtLeast(0)
                        if (expectedHeight != wvlp.height) {
                            wvlp.height = expectedHeight
                            containedView.setLayoutParams(wvlp)
                        }
                        // Only the first full screen web view is sized, and views after it are not
                        // counted.
                        break
                    }
                    // Gone views take no space, so they add nothing to the used height.
                    if (containedView.isGone) continue
                    containedView.layoutParams.let { it as ViewGroup.MarginLayoutParams }.let { (it.topMargin.coerceAtLeast(0) + it.bottomMargin.coerceAtLeast(0) + containedView.measuredHeight) }
                        .also { usedHeight += it }
                }
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Height available to the controls; zero or less skips the sizing.
     */
    fun getAvailableHeight(): Int = -1

    /**
     * Registers the callback that receives the picture chosen for [pictureChooserView].
     */
    fun setPictureCallback(pictureChooserView: AppButtonField, callback: (Bitmap?) -> Unit)

}
