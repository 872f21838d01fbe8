package com.prilavik.one.activities

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/** Aid in using a MediatorLiveData to observe multiple observables. */
class ResetBoolObserverTwo(private val mediator: MediatorLiveData<Boolean>) : Observer<Boolean> {

    /**
     * Ignores the value, so even a false from the source resets the mediator to false.
     */
    override fun onChanged(t: Boolean?) {
        mediator.value = false
    }
}
