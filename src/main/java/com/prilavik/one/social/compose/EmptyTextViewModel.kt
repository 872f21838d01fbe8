package com.prilavik.one.social.compose

import android.text.Editable
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Tracks whether the text input is empty.
 */
class EmptyTextViewModel : ViewModel() {

    /**
     * The full text of the input.
     */
    val textInput = MutableLiveData<Editable>()

    /**
     * Notifies when text is empty or not.
     */
    val emptyState = MediatorLiveData<Boolean>().apply {
        // Emits only when emptiness changes, so observers are not woken on every keystroke. The
        // first edit always emits because the previous value starts as null.
        addSource(textInput) { editable ->
            val previousEmpty = value
            val currentEmpty = editable.isNullOrEmpty()
            if (previousEmpty != currentEmpty) {
                value = currentEmpty
            }
        }
    }
}
