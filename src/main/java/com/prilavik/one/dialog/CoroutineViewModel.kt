package com.prilavik.one.dialog

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * A ViewModel with utility for coroutines
 * onCleared the Job is cancelled, and can thus cancel scope.
 */
class CoroutineViewModel : ViewModel() {
    /**
     * This Job is the parent of every coroutine in scope. Cancelling it cancels all of them.
     */
    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCleared() {
        super.onCleared()
        // This runs when the ViewModel is cleared, so work started in scope can't outlive its
        // owner.
        job.cancel()
    }
}
