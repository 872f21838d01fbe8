/*
 * Dialog callback that turns push notifications off asynchronously when invoked.
 */
package com.prilavik.one.main.view.ui

import com.prilavik.one.common.dataaccess.PushNotificationUtils

object PushDisableAction : () -> Unit {
    override fun invoke() {
        PushNotificationUtils.togglePushNotificationsAsync(false)
    }
}
