/*
 * Counts quick repeated inputs to reveal a hidden element through LiveData, and gives two
 * coroutine scopes one shared parent job that is cancelled on clearing.
 */
package com.prilavik.one.login.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.data.LogReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    var easterEggCount = 0
        set(value) {
            field = value
            // Only the exact value 4 triggers it, as in sets of 1, 2, 3, 4, each within a second
            // of the last.
            if (value == 4)
                mutableEasterEggVisible.value = true
            // The reset fires one second after the latest set, not the first.
            easterEggJob?.cancel()
            // resets the counter after a second without further input
            easterEggJob = uiScope.launch {
                delay(1_000L)
                // Writing the backing field skips this setter, so no new timer starts.
                field = 0
            }
        }
    private var easterEggJob: Job? = null
    /**
     * Cancelling this job stops coroutines in both scopes below.
     */
    private val job = Job()
    val uiScope = CoroutineScope(Dispatchers.Main + job)
    val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    private val mutableEasterEggVisible = MutableLiveData<Boolean>()

    val easterEggVisible: LiveData<Boolean>
        get() = mutableEasterEggVisible

    fun clearLocalData(context: Context) {
        LogReporter.sendLogs(context)
    }

    override fun onCleared() {
        super.onCleared()
        //cancels all coroutines when the viewmodel is cleared
        job.cancel()
    }
}
