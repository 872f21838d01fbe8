/*
 * Turns attachment bytes into a preview bitmap. Null clears the preview at once; otherwise a
 * background job reads only the image bounds, asks the view model for a sample size, and then
 * decodes the downsampled bitmap.
 */
package com.prilavik.one.chat.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.launch

class PreviewPictureObserver(
    private val it: MediatorLiveData<Bitmap?>,
    private val vm: ConversationViewModel
) : Observer<ByteArray?> {
    override fun onChanged(t: ByteArray?) {
        if (t == null) {
            it.value = null
        } else {
            vm.viewModelScope.launch {
                it.postValue(BitmapFactory.Options().run {
                    // This first pass fills outWidth without allocating pixels.
                    inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(t, 0, t.size, this)
                    inSampleSize = vm.calculateInSampleSize(this)
                    inJustDecodeBounds = false
                    BitmapFactory.decodeByteArray(t, 0, t.size, this)
                })
            }
        }
    }
}
