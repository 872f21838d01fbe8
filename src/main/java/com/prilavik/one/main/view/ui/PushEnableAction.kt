/*
 * Dialog callback that turns push notifications on asynchronously when invoked.
 */
package com.prilavik.one.main.view.ui

import com.prilavik.one.common.dataaccess.PushNotificationUtils

object PushEnableAction : () -> Unit {
    override fun invoke() {
        PushNotificationUtils.togglePushNotificationsAsync(true)
    }
}
