/*
 * Holds a process-wide mutable notification id counter that starts at zero.
 */
package com.prilavik.one.services

object NotificationIds {

    var nextNotificationId = 0
}
