package com.prilavik.one.notificationcenter

/**
 * The notification center's list, newest first, and the sync token the server gave with it; the
 * token asks the server for what came after it.
 */
data class NotificationCenterResponse(
    val syncToken: String?,
    val notificationCenterMessages: List<NotificationCenterMessage>?
)
