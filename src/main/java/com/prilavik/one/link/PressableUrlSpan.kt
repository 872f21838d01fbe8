/*
 * A link span whose colours switch while pressed and which opens its URL through the host
 * Activity's openUrl when clicked. LinkTouchMovementMethod sets the pressed flag.
 */
package com.prilavik.one.link

import android.app.Activity
import android.net.Uri
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import com.prilavik.one.http.openUrl

class PressableUrlSpan(
    private val url: String,
    private val normalColor: Int,
    private val pressedColor: Int,
    private val pressedBgColor: Int
) : URLSpan(url) {

    var pressed = false

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)

        ds.color = if (pressed) pressedColor else normalColor
        // When not pressed, the background drawn by the base span is kept. Underline is always
        // turned off.
        ds.bgColor = if (pressed) pressedBgColor else ds.bgColor
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // The view's context must be an Activity, or this cast throws.
        val activity = (widget.context as Activity)
        val uri = Uri.parse(url)
        activity.openUrl(uri)
    }
}
