/*
 * Gives press feedback by colouring the row's right layout with selected_color on ACTION_DOWN and
 * clearing it on ACTION_UP or ACTION_CANCEL.
 */
package com.prilavik.one.views

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.databinding.ListRowBinding

/**
 * Highlights the row while it is pressed.
 */
internal class ItemTouchListener(
    val binding: ListRowBinding,
    private val adapter: AppListFieldAdapter,
    private val position: Int
) :
    View.OnTouchListener {

    /**
     * Returns false so the event is not consumed and the click listener still fires. CANCEL also
     * clears the colour when the gesture is taken over, for example by scrolling.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> binding.rightLayout.setBackgroundColor(ContextCompat.getColor(adapter.context, R.color.selected_color))
            MotionEvent.ACTION_UP -> binding.rightLayout.setBackgroundColor(Color.TRANSPARENT)
            MotionEvent.ACTION_CANCEL -> binding.rightLayout.setBackgroundColor(Color.TRANSPARENT)
        }
        return false
    }

}
