/*
 * Declares a suspending contract that runs an ActionControl with an optional ViewModel and reports
 * a Boolean.
 */
package com.prilavik.one.actions

import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ActionControl

interface ActionExecutor {
    /**
     * Callers may omit data, which then defaults to null.
     */
    suspend fun executeAction(control: ActionControl<*>, data: ViewModel? = null): Boolean
    fun dispose()
}
