/*
 * Sets a menu item's icon from each non-null bitmap it observes; null bitmaps are skipped.
 */
package com.prilavik.one.main.view.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem

import androidx.lifecycle.Observer

class ProfileIconObserver(
    private val profileItem: MenuItem?,
    private val activity: MainActivity,
    private val visible: Boolean
) : Observer<Bitmap> {

    override fun onChanged(bitmap: Bitmap?) {
        bitmap ?: return

        // The item must be non-null here, or this throws.
        profileItem!!.icon = BitmapDrawable(activity.resources, bitmap)
    }
}
