/*
 * Hit-tests each touch against the text layout to find the clickable span under the finger. From
 * down until the finger leaves the span or the gesture ends, it keeps that span pressed and
 * selected. Other ClickableSpan types go straight to the base LinkMovementMethod. Touches on
 * pressable links or on plain text go to the touch listener of the OneControlView stored under
 * field_parent_tag. The shared instance can serve many TextViews, and pressedSpan holds the state
 * of the current gesture.
 */
package com.prilavik.one.link

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.views.OneControlView

/**
 * Movement method that shows a pressed state on PressableUrlSpan links and passes touches that hit
 * no link to the owning field view's touch listener.
 */
class LinkTouchMovementMethod : LinkMovementMethod() {
    /**
     * Null when the gesture started off a pressable link or has since moved off it.
     */
    private var pressedSpan: PressableUrlSpan? = null

    override fun onTouchEvent(textView: TextView, spannable: Spannable, event: MotionEvent): Boolean {
        var fallback = false
        val span = findClickableSpan(textView, spannable, event)
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                pressedSpan = span as? PressableUrlSpan
                pressedSpan?.run {
                    pressed = true
                    Selection.setSelection(spannable, spannable.getSpanStart(this), spannable.getSpanEnd(this))
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Sliding off the pressed link, or onto another one, cancels the press, so the
                // later up event does not click it here.
                val actionSpan = findClickableSpan(textView, spannable, event)
                if (actionSpan != pressedSpan && pressedSpan != null) {
                    pressedSpan!!.pressed = false
                    pressedSpan = null
                    Selection.removeSelection(spannable)
                }
            }

            // Up, cancel and every other action release the pressed span
            else -> {
                // Releasing a link that is still pressed lets the base method handle the up event,
                // which is where a link's onClick fires. Setting fallback then reports the event
                // as consumed.
                if (pressedSpan != null) {
                    pressedSpan!!.pressed = false
                    super.onTouchEvent(textView, spannable, event)
                    fallback = true
                }
                pressedSpan = null
                Selection.removeSelection(spannable)
            }
        }

        val parent = textView.getTag(R.id.field_parent_tag) as? OneControlView<*>

        // For clickable spans that are not PressableUrlSpan, the base class decides everything.
        return if (span != null && span !is PressableUrlSpan) {
            super.onTouchEvent(textView, spannable, event)
        } else {
            if (fallback) {
                true
            } else {
                // With no field view tag or no listener, the base movement method handles the
                // event.
                parent?.touchListener?.onTouch(textView, event) ?: super.onTouchEvent(textView, spannable, event)
            }
        }
    }

    private fun findClickableSpan(textView: TextView, text: Spannable, event: MotionEvent): ClickableSpan? {
        // Maps view coordinates to layout coordinates by removing padding and adding scroll. For
        // example, x=50 with 16 px start padding and no scroll becomes layout x=34.
        var x = event.x.toInt()
        var y = event.y.toInt()

        x -= textView.totalPaddingStart
        y -= textView.totalPaddingTop

        x += textView.scrollX
        y += textView.scrollY

        val layout = textView.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())

        // A zero-length range at off returns the spans covering that character. When spans
        // overlap, only the first is used.
        val links = text.getSpans(off, off, ClickableSpan::class.java)

        return if (links.isNotEmpty()) links[0] else null
    }

    companion object {
        /**
         * Created on first use and shared by every caller.
         */
        val instance by lazy { LinkTouchMovementMethod() }
    }
}
