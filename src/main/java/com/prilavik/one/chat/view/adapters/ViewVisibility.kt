/*
 * Maps a nullable flag to view visibility, treating null like false and hiding with GONE.
 */
package com.prilavik.one.chat.view.adapters

import android.view.View

object ViewVisibility {
    @JvmStatic
    fun setVisibility(view: View, visible: Boolean?) {
        view.visibility = if (visible == true) View.VISIBLE else View.GONE
    }
}
