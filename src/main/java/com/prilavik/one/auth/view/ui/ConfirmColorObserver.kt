/*
 * Tints the confirm dot at the given index with each observed color, and removes the tint when the
 * observed value is null.
 */
package com.prilavik.one.auth.view.ui

import androidx.lifecycle.Observer

internal class ConfirmColorObserver(private val index: Int, private val fragment: PinConfirmFragment): Observer<Int?> {
    override fun onChanged(t: Int?) {
        if (t == null) {
            fragment.confirmViews[index].clearColorFilter()
        } else {
            fragment.confirmViews[index].setColorFilter(t)
        }
    }
}
