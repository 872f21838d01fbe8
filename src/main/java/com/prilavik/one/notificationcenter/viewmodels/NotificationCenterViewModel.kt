/*
 * Supplies notification data through a coroutine scope on the main thread, tied to a job that
 * onCleared cancels. The exposed notifications are the service's shared LiveData, so observers see
 * the results of every load. Creating the model starts a reset load at once.
 */
package com.prilavik.one.notificationcenter.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.notificationcenter.dataaccess.NotificationCenterService
import com.prilavik.one.notificationcenter.NotificationCenterResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NotificationCenterViewModel : ViewModel() {
    private val viewModelJob = Job()
    /**
     * Cancelling viewModelJob stops every load launched here, including the fragment's refresh
     * loads.
     */
    val scope = CoroutineScope(Dispatchers.Main + viewModelJob)

    /**
     * Expose LiveData that can be observed from views
     */
    val notifications: LiveData<NotificationCenterResponse> = NotificationCenterService.response

    init {
        scope.launch {
            loadNotifications(reset = true)
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    /**
     * Delegates to the service and returns its Boolean as is.
     */
    suspend fun loadNotifications(reset: Boolean): Boolean {
        return NotificationCenterService.getNotifications(reset)
    }
}
