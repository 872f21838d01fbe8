package com.prilavik.one.notificationcenter.ui

import com.prilavik.one.notificationcenter.NotificationCenterMessage

/**
 * This groups the listener types bound into the notification center's item layouts.
 */
object ItemSelectionHandlers {

    /** Told when a row of the notification center is tapped. */
    interface NotificationCenterListener {
        /**
         * The message is the one bound to the tapped row.
         */
        fun onMessageSelected(message: NotificationCenterMessage)
    }
}
