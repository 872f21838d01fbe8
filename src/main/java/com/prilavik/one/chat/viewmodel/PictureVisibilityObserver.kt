/*
 * Turns the preview bitmap into a visibility flag: true while a picture is attached, false when
 * cleared.
 */
package com.prilavik.one.chat.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class PictureVisibilityObserver(
    private val it: MediatorLiveData<Boolean>
) : Observer<Bitmap?> {
    override fun onChanged(bitmap: Bitmap?) {
        it.value = bitmap != null
    }

}
